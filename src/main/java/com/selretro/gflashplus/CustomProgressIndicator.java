/*
 * A horizontal bar that shows how much of a fixed capacity is loaded and how far through that load
 * the user is. setState stores the numbers and the color and requests a redraw. onDraw paints two
 * spans with one drawable: the cards still to come, then, after a one-pixel gap, the cards already
 * passed.
 */
package com.selretro.gflashplus;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.util.AttributeSet;
import android.view.View;

public class CustomProgressIndicator extends View {

  private int capacity;
  private int load;
  private int position;
  private ShapeDrawable mDrawable = null;
  
  public CustomProgressIndicator(Context context, AttributeSet attributeSet) {
    super(context, attributeSet);
  }

  public CustomProgressIndicator(Context context) {
    this(context, null);
  }
  
  public void setState(int capacity, int load, int position, int color) {
    this.capacity = capacity;
    this.load = load;
    this.position = position;
    mDrawable = new ShapeDrawable(new RectShape());
    mDrawable.getPaint().setColor(color);
    invalidate();
  }
  
  private int cardsToPixels(int cards) {
    // The scale is cards divided by capacity times the width. With capacity 100 and width 50, one
    // card is 0.5 pixel, which rounds up to 1; 60 cards give 30.
    double capacityFilled = cards * 1.0/ capacity;
    double pixels = (capacityFilled)* getWidth();
    // Make sure this at least a 1 pixel wide if it was filled in at all
    // but still fit in the full capacity even when full.
    return (pixels > 0 && pixels < 1) ? 1 : (int) Math.floor(pixels);
  }
  
  @Override
  protected void onDraw(Canvas canvas) {
    if (mDrawable != null) {
      // With capacity 10, width 200, load 6 and position 2, notYet is 4. The first span covers 0
      // to 80. The second starts at 81 and is cardsToPixels(2) = 40 wide, so it ends at 121.
      int notYet = load - position;
      int left = 0;
      int right = cardsToPixels(notYet);

      mDrawable.setBounds(left, 0, right, getHeight());
      mDrawable.draw(canvas);

      left = right + 1;
      right = left + cardsToPixels(load - notYet);
      
      mDrawable.setBounds(left, 0, right, getHeight());
      mDrawable.draw(canvas);
    }
  }
}
