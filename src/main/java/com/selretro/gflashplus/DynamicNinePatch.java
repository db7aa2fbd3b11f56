/*
 * Builds a stretchable frame from a bitmap at run time: a vertical LinearLayout holding three
 * horizontal rows of three ImageViews each. makeNinePatch splits the bitmap at column fillerX and
 * row fillerY into nine slices through makeImageView. The corners keep fixed sizes, while the
 * one-pixel center column and center row carry layout weight and stretch. Bitmap pixel counts are
 * converted as dp, so the corners scale with screen density.
 */
package com.selretro.gflashplus;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;

public class DynamicNinePatch {

    static LinearLayout.LayoutParams wrapWrap0 = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 0);
    static LinearLayout.LayoutParams wrapWrap1 = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 2);

    /**
     * makeNinePatch passes fillWrap0 for the fixed-height top and bottom rows, and fillWrap1, with
     * weight 2, for the middle row so that it takes all spare height.
     */
    static LinearLayout.LayoutParams fillWrap0 = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT, 0);
    static LinearLayout.LayoutParams fillWrap1 = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT, 2);
    static LinearLayout.LayoutParams wrapFill1 = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.FILL_PARENT, 2);
    static LinearLayout.LayoutParams wrapFill0 = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.FILL_PARENT, 0);

    /**
     * fillerX and fillerY are the column and row that stretch. Each must leave at least one pixel
     * on both sides (1 ≤ fillerX ≤ width − 2, and likewise for fillerY), because
     * Bitmap.createBitmap throws IllegalArgumentException for a zero-width or zero-height slice.
     */
    public static View makeNinePatch(Context context, Bitmap ninepatchBitmap, int fillerX, int fillerY) {


        // outer container is vertical
        LinearLayout javaNinePatch = new LinearLayout(context);
        javaNinePatch.setBackgroundColor(Color.TRANSPARENT);
        javaNinePatch.setOrientation(LinearLayout.VERTICAL);

        // top horizontal LL
        LinearLayout topLeftImages = new LinearLayout(context);
        topLeftImages.setOrientation(LinearLayout.HORIZONTAL);

        // need to convert to pixels to design rhs and bottom
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // Each bitmap pixel count is treated as dp. For a 20-pixel-wide bitmap with fillerX 5 at
        // density 2.0: left 5 becomes 10 px, center 1 becomes 2 px, and right 20 − 5 − 1 = 14
        // becomes 28 px. The int cast drops fractional pixels.
        int xPixels = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, fillerX, metrics);
        int yPixels = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, fillerY, metrics);
        int x1Pixels = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, metrics);
        int xRightPixels = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, ninepatchBitmap.getWidth() - fillerX - 1, metrics);
        int yBottomPixels = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, ninepatchBitmap.getHeight() - fillerY - 1, metrics);


        // The top row slices span x 0 to fillerX − 1, then column fillerX alone, then fillerX + 1
        // to the right edge, so the three widths add up to the bitmap width.
        View topLeft = makeImageView(context, ninepatchBitmap, 0, 0, fillerX, fillerY);
        LinearLayout.LayoutParams topLeftLayout = new LinearLayout.LayoutParams(xPixels, yPixels, 0);
        topLeftImages.addView(topLeft, topLeftLayout);

        View topCenter = makeImageView(context, ninepatchBitmap, fillerX, 0, 1, fillerY);
        // Only the center slice has weight, so all spare row width goes to it while both corners
        // stay at their fixed widths.
        LinearLayout.LayoutParams topCenterLayout = new LinearLayout.LayoutParams(x1Pixels, yPixels, 2);
        topLeftImages.addView(topCenter, topCenterLayout);

        View topRight = makeImageView(context, ninepatchBitmap, fillerX + 1, 0, ninepatchBitmap.getWidth() - fillerX - 1, fillerY);
        LinearLayout.LayoutParams topRightLayout = new LinearLayout.LayoutParams(xRightPixels, yPixels, 0);
        topLeftImages.addView(topRight, topRightLayout);
        javaNinePatch.addView(topLeftImages, fillWrap0);

        // add the inner LinearLayout which will be as tall as needed and fill the parent width
        LinearLayout centerImages = new LinearLayout(context);
        centerImages.setOrientation(LinearLayout.HORIZONTAL);
        View middleLeft = makeImageView(context, ninepatchBitmap, 0, fillerY, fillerX, 1);
        // Middle-row slices are one pixel tall; FILL_PARENT height stretches them to whatever
        // height the middle row gets from its weight.
        LinearLayout.LayoutParams middleLeftLayout = new LinearLayout.LayoutParams(xPixels, LayoutParams.FILL_PARENT, 0);
        centerImages.addView(middleLeft, middleLeftLayout);

        View middleCenter = makeImageView(context, ninepatchBitmap, fillerX, fillerY, 1, 1);
        LinearLayout.LayoutParams middleCenterLayout = new LinearLayout.LayoutParams(x1Pixels, LayoutParams.FILL_PARENT, 2);
        centerImages.addView(middleCenter, middleCenterLayout);

        View middleRight = makeImageView(context, ninepatchBitmap, fillerX + 1, fillerY, ninepatchBitmap.getWidth() - fillerX - 1, 1);
        LinearLayout.LayoutParams middleRightLayout = new LinearLayout.LayoutParams(xRightPixels, LayoutParams.FILL_PARENT, 0);
        centerImages.addView(middleRight, middleRightLayout);

        javaNinePatch.addView(centerImages, fillWrap1);

        LinearLayout bottomLeftImages = new LinearLayout(context);
        bottomLeftImages.setOrientation(LinearLayout.HORIZONTAL);

        // The bottom row mirrors the top row, taking slices from row fillerY + 1 down to the
        // bottom edge.
        View bottomLeft = makeImageView(context, ninepatchBitmap, 0, fillerY + 1, fillerX, ninepatchBitmap.getHeight() - fillerY - 1);
        LinearLayout.LayoutParams bottomLeftLayout = new LinearLayout.LayoutParams(xPixels, yBottomPixels, 0);
        bottomLeftImages.addView(bottomLeft, bottomLeftLayout);

        View bottomCenter = makeImageView(context, ninepatchBitmap, fillerX, fillerY + 1, 1, ninepatchBitmap.getHeight() - fillerY - 1);
        LinearLayout.LayoutParams bottomCenterLayout = new LinearLayout.LayoutParams(x1Pixels, yBottomPixels, 2);
        bottomLeftImages.addView(bottomCenter, bottomCenterLayout);


        View bottomRight = makeImageView(context, ninepatchBitmap, fillerX + 1, fillerY + 1, ninepatchBitmap.getWidth() - fillerX - 1, ninepatchBitmap.getHeight() - fillerY - 1);
        LinearLayout.LayoutParams bottomRightLayout = new LinearLayout.LayoutParams(xRightPixels, yBottomPixels, 0);
        bottomLeftImages.addView(bottomRight, bottomRightLayout);
        javaNinePatch.addView(bottomLeftImages, fillWrap0);

        return javaNinePatch;
    }

    /**
     * Copies the width × height region at (x1, y1) into its own bitmap. FIT_XY scales it to
     * exactly the view's bounds without keeping the aspect ratio, which lets the one-pixel slices
     * stretch.
     */
    public static ImageView makeImageView(Context context, Bitmap bitmap, int x1, int y1, int width, int height) {
        ImageView iv = new ImageView(context);
        Bitmap croppedImage = Bitmap.createBitmap(bitmap, x1, y1, width, height);
        iv.setImageBitmap(croppedImage);
        iv.setScaleType(ScaleType.FIT_XY);
        iv.setBackgroundColor(Color.TRANSPARENT);
        return iv;
    }

}
