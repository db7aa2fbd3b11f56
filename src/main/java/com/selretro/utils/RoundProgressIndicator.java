/*
 * Draws a round progress ring inside a square view. setState builds three filled shapes from the
 * given counts and colours and asks for a redraw. onDraw paints them in order: a full outer
 * circle, the progress arc over it, then a smaller centre circle covering the middle so only a
 * ring shows. Before the first setState nothing is drawn.
 */
package com.selretro.utils;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.ArcShape;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

public class RoundProgressIndicator extends View {

    public RoundProgressIndicator(Context context) {
        this(context, null);
    }
    
    private ShapeDrawable outerArc = null;
    private ShapeDrawable outerCircle = null;
    private ShapeDrawable centerCircle = null;
    /**
     * Ring thickness in pixels: the centre circle is inset by this much on every side.
     */
    private static int ARC_WIDTH = 8;
    
    /**
     * @param context
     * @param attrs
     */
    public RoundProgressIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    
    /**
     * Sets the progress position and colours, then redraws the indicator.
     */
    public void setState(int capacity, int position, int centerColor, int outerColor, int arcColor) {
        float startAngle = -90f;
        // The arc starts at the top (-90 degrees) and sweeps clockwise by the fraction done;
        // position 1 of capacity 4 gives 0.25 * 360 = 90 degrees, from twelve to three o'clock.
        float arcLen = (position * 1.0f / capacity) * 360f;
        Log.d("utils", "setState position=" + position + " capacity=" + capacity + " finalAngle=" + arcLen );

        outerCircle = new ShapeDrawable(new ArcShape(0f, 360f));
        outerCircle.getPaint().setColor(outerColor);
        
        outerArc = new ShapeDrawable(new ArcShape(startAngle, arcLen));
        outerArc.getPaint().setColor(arcColor);
        
        centerCircle = new ShapeDrawable(new ArcShape(0f, 360f));
        centerCircle.getPaint().setColor(centerColor);

        invalidate();
    }


    
    /** (non-Javadoc)
     * @see android.view.View#onDraw(android.graphics.Canvas)
     */
    @Override
    protected void onDraw(Canvas canvas) {
        if (outerArc != null) {
            // Draw the progress indicator
            
            outerCircle.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
            outerCircle.draw(canvas);

            outerArc.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
            outerArc.draw(canvas);
            
            centerCircle.setBounds(ARC_WIDTH, ARC_WIDTH, canvas.getWidth()-ARC_WIDTH, canvas.getHeight()-ARC_WIDTH);
            centerCircle.draw(canvas);
        }
        
    }
    
    /* (non-Javadoc)
     * @see android.view.View#onMeasure(int, int)
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        
        int width = this.getMeasuredWidth();
        int height = this.getMeasuredHeight();
        // The smaller measured side is used for both, so shapes bounded by the view stay circles;
        // 300 by 200 becomes 200 by 200.
        int size = width > height ? height : width;
        
        setMeasuredDimension(size,size);
    }
    
}
