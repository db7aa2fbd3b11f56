package com.example.android.apis.animation;

import android.graphics.Camera;
import android.graphics.Matrix;
import android.view.animation.Animation;
import android.view.animation.Transformation;

/**
 * Stand-in for the Android API demos' Rotate3dAnimation (sample code that no registry serves),
 * written from its callers in FlashcardDisplayer: turns the view about its vertical (Y) axis
 * from fromDegrees to toDegrees around (centerX, centerY), pushed back along Z by up to depthZ.
 * With reverse the view moves away as the animation runs, otherwise it comes back.
 */
public class Rotate3dAnimation extends Animation {
    private final float fromDegrees;
    private final float toDegrees;
    private final float centerX;
    private final float centerY;
    private final float depthZ;
    private final boolean reverse;
    private Camera camera;

    public Rotate3dAnimation(float fromDegrees, float toDegrees, float centerX, float centerY,
            float depthZ, boolean reverse) {
        this.fromDegrees = fromDegrees;
        this.toDegrees = toDegrees;
        this.centerX = centerX;
        this.centerY = centerY;
        this.depthZ = depthZ;
        this.reverse = reverse;
    }

    @Override
    public void initialize(int width, int height, int parentWidth, int parentHeight) {
        super.initialize(width, height, parentWidth, parentHeight);
        camera = new Camera();
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
        float degrees = fromDegrees + (toDegrees - fromDegrees) * interpolatedTime;
        float z = reverse ? depthZ * interpolatedTime : depthZ * (1.0f - interpolatedTime);
        Matrix matrix = t.getMatrix();
        camera.save();
        camera.translate(0.0f, 0.0f, z);
        camera.rotateY(degrees);
        camera.getMatrix(matrix);
        camera.restore();
        // rotate about the centre rather than the top-left corner
        matrix.preTranslate(-centerX, -centerY);
        matrix.postTranslate(centerX, centerY);
    }
}
