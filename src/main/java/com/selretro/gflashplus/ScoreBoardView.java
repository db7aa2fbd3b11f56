package com.selretro.gflashplus;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

public class ScoreBoardView extends View {
	private final List<Point> mLocs = new ArrayList<Point>();
	
	private TermSetState state;
	private final Paint paint = new Paint();
	private int ncards = 180;
	private int ncols = 10;
	private int scoreSize = 10;
	private int topMargin=1;
	
	public ScoreBoardView(Context context) {
	    super(context);
	}

	public ScoreBoardView(Context context, AttributeSet attrs) {
		super(context, attrs);
        
		// apply custom styles
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ScoreBoardView);
        // Without the attribute, the default of 10 stays.
        CharSequence s = a.getString(R.styleable.ScoreBoardView_scoreSize);
        if (s != null)
           scoreSize = Integer.parseInt(s.toString());
        a.recycle();
    }

	@Override
	protected void onDraw(Canvas canvas) {
	    super.onDraw(canvas);
	    
	    if (state != null) {
	    	paint.setAntiAlias(true);
	    	
	        int dotsici = scoreSize-1;
	        
	        // Drawing stops at whichever is shorter, the laid-out points or the current list.
	        for (int i=0; i<mLocs.size() && i<state.currentList.size(); i++) {
	            Point p = mLocs.get(i);
	            int x = p.x;
	            int y = p.y;
	            
	        	int id = state.currentList.get(i).intValue();
	        	
	        	String http_color = "#AAAAAA";
		        // Right and wrong both gives yellow-green, only right green, only wrong red,
		        // neither gray.
		        if (state.goodList.contains(id)) {
		        	if (state.badList.contains(id)) {
		        		http_color = "#CCDD00";
		        	} else {
		        		http_color = "#00DD00";
		        	}
		        } else if (state.badList.contains(id)) {
		        	http_color = "#CC0000";
		        } 
		    	
		    	paint.setStyle(Paint.Style.FILL);
		        paint.setColor(Color.parseColor(http_color));
		        
		        // The fill is inset one pixel per side, leaving a gap between cells.
		        canvas.drawRect(x + 1, y + 1, x + dotsici, y + dotsici, paint);
		        
		        // outline the current card
		        if (i == state.index) {
		        	paint.setStyle(Paint.Style.STROKE);
		        	paint.setColor(Color.parseColor("#fff768"));
		        	paint.setStrokeWidth(4.0f);
		        	
			        canvas.drawRect(x, y, x + dotsici + 1, y + dotsici + 1, paint);
		        }
	        }
	    }
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
	    // Height is measured first because refeshPoints sets ncols, which the preferred width
	    // depends on.
	    int h = getMeasurement(heightMeasureSpec, 480);
	    refeshPoints(h);
	    
	    int prefWidth = ncols * scoreSize;
	    setMinimumWidth(prefWidth);
	    int w = getMeasurement(widthMeasureSpec, prefWidth);
	    // Reconcile our calculated size with the widthMeasureSpec
	    setMeasuredDimension(w, h);
	}

	public void setNumCards(int n) {
		ncards = n;
		
		// The cells are laid out in onMeasure, so a new count needs a new measure.
		requestLayout();
		invalidate();
	}
	
	public void startScoring() {
		invalidate();
	}
	
	public void refreshScore(final TermSetState newState) {
		state = newState;
		
		invalidate();
	}
	
	private int getMeasurement(int measureSpec, int preferred) {
	    int specSize = MeasureSpec.getSize(measureSpec);
	    int measurement = 0;
	
	    switch(MeasureSpec.getMode(measureSpec)) {
        case MeasureSpec.EXACTLY:
            // This means the width of this view has been given.
            measurement = specSize;
            break;
        case MeasureSpec.AT_MOST:
            // Take the minimum of the preferred size and what
            // we were told to be.
            measurement = Math.min(preferred, specSize);
            break;
        default:
            measurement = preferred;
            break;
	    }
	        
	    return measurement;
	}
	
	// lays the cards out row by row, using as many columns as the height requires
	private void refeshPoints(final int height) {
		mLocs.clear();
		
		// Columns are the ceiling of ncards over cells per column: height 480 with scoreSize 10
		// gives 48 per column, so 180 cards need 4 columns. A zero cell count leaves no points.
		int npercolumn = height / scoreSize;
		if (npercolumn == 0)
			ncols = 0;
		else {
			ncols = ncards / npercolumn;
			if (ncards % npercolumn > 0)
				ncols++;
			
			// Points fill row by row across ncols, so 180 cards in 4 columns take 45 rows;
			// topMargin shifts every row down.
			for (int i=0; i<ncards; i++) {
				int xp = (i % ncols) * scoreSize;
				int yp = (i / ncols) * scoreSize + topMargin;
				
				mLocs.add(new Point(xp, yp));
			}
		}
	}
	
	public int getScoreSize() {
		return scoreSize;
	}

	public void setScoreSize(int s) {
		scoreSize = s;
	}
}
