/*
 * A RatingBar whose measure pass ignores the parent's specs and always reports a size of 60 by 24.
 */
package com.selretro.gflashplus;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RatingBar;

public class GFlashRatingBar extends RatingBar {

    public GFlashRatingBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public GFlashRatingBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public GFlashRatingBar(Context context) {
        super(context);
    }
    
    @Override
    protected synchronized void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
      // These values are raw pixels, not density-scaled, so the bar's physical size differs
      // between screens.
      setMeasuredDimension(60, 24);
   }

}
