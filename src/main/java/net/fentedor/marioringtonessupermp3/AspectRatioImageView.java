package net.fentedor.marioringtonessupermp3;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

/**
 * ImageView that can size itself to its drawable's aspect ratio. Its size can also be capped at a
 * fraction of a chosen ancestor's size.
 */
public class AspectRatioImageView extends ImageView {
	private final double widthRatio;
	private final double heightRatio;
	private final boolean matchDrawableWidth;
	private final boolean matchDrawableHeight;
	private final int relativeToId;
	
    public AspectRatioImageView(final Context context, final AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AspectRatioImageView(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
        TypedArray a = context.obtainStyledAttributes(attrs,
                R.styleable.AspectRatioImageView, defStyle, 0);

        // adjustToDrawable is a bit flag: bit 0x1 matches the drawable's width and bit 0x2 its height.
        // Both set fits the drawable inside both bounds; 0 (the default) does neither.
        this.matchDrawableWidth = (a.getInt(R.styleable.AspectRatioImageView_adjustToDrawable, 0) & 0x1) == 0x1;
        this.matchDrawableHeight = (a.getInt(R.styleable.AspectRatioImageView_adjustToDrawable, 0) & 0x2) == 0x2;
        // An id of -1 means no ancestor cap. Both ratios default to 1.0.
        this.relativeToId = a.getResourceId(R.styleable.AspectRatioImageView_relativeTo, -1);
        this.widthRatio = (double)(a.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.0f));
        this.heightRatio = (double)(a.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.0f));

        a.recycle();
    }
	
    @Override
    protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
    	final int widthMode = MeasureSpec.getMode(widthMeasureSpec);
    	final int heightMode = MeasureSpec.getMode(heightMeasureSpec);
    	final int widthSet = MeasureSpec.getSize(widthMeasureSpec);
    	final int heightSet = MeasureSpec.getSize(heightMeasureSpec);
    	
    	final int horizontalPadding = this.getPaddingLeft() + this.getPaddingRight();
    	final int verticalPadding = this.getPaddingTop() + this.getPaddingBottom();
    	
    	// Defaults, if we don't have any weird sizes, and if we don't use widthRatio and heightRatio
    	double maxWidth = (double)(MeasureSpec.getSize(widthMeasureSpec)) - (double)horizontalPadding;
    	double maxHeight = (double)(MeasureSpec.getSize(heightMeasureSpec)) - (double)verticalPadding;
    	
    	// Sanity check for widthRatio / heightRatio
    	if (this.relativeToId != -1 && !(this.widthRatio == 1.0 && this.heightRatio == 1.0)) {
    		// Run up the parent list and see if any have our relativeToId
    		// The walk ends at the top of the view tree, whose parent is not a View.
    		View parent = this.getParent() instanceof View ? (View)this.getParent() : null;
    		while (parent != null) {
    			if (parent.getId() == this.relativeToId) {
    				final ViewGroup.LayoutParams lp = parent.getLayoutParams(); 
    				if (lp != null) {	
    					// A positive layout width (a fixed size) wins over the measured width.
    					// MATCH_PARENT and WRAP_CONTENT are negative, so they fall back to the
    					// measured width. Example: lp.width 400, ratio 0.5, padding 20 gives 180.
    					final double relativeWidth = (double)(lp.width) > 0.0 ? 
    								((double)(lp.width) * this.widthRatio) - (double)horizontalPadding :
									((double)(parent.getMeasuredWidth()) * this.widthRatio) - (double)horizontalPadding;
    					final double relativeHeight = (double)(lp.height) > 0.0 ? 
									((double)(lp.height) * this.heightRatio) - (double)verticalPadding :
									((double)(parent.getMeasuredHeight()) * this.heightRatio) - (double)verticalPadding;
    					
    					// The cap can only shrink the bounds, never grow them. Non-positive
    					// results are ignored.
    					if (relativeHeight > 0.0 && maxHeight > relativeHeight) { 
    						maxHeight = relativeHeight;
    					}
    					
    					if (relativeWidth > 0.0 && maxWidth > relativeWidth) { 
    						maxWidth = relativeWidth;
    					}
    				}
    				// The walk stops at the first ancestor with the id, even when its layout
    				// params are null.
    				break;
    			}
    			
    			// Walk up the list of parents 
    			parent = parent.getParent() instanceof View ? (View)parent.getParent() : null;
    		}
    	}
            	
    	final Drawable d = this.getDrawable();
    	
    	if (d != null) {
    		// If we are resizing both height and width to match the drawable
    		if (this.matchDrawableWidth && this.matchDrawableHeight) {
    			final double drawableWidth = (double)(d.getIntrinsicWidth());
    			final double drawableHeight = (double)(d.getIntrinsicHeight());    			
    			
    			if (drawableWidth > 0.0 && drawableHeight > 0.0) {
    				// One scale for both axes keeps the aspect ratio. Example: bounds 300x200 and
    				// a 100x100 drawable give min(3, 2) = 2, so the size is 200x200 plus padding.
    				// An UNSPECIFIED bound, as in a scrolling parent, does not limit the scale;
    				// with both unspecified the drawable keeps its own size.
    				final boolean widthFree = widthMode == MeasureSpec.UNSPECIFIED;
    				final boolean heightFree = heightMode == MeasureSpec.UNSPECIFIED;
    				final double scale = widthFree && heightFree ? 1.0 : Math.min(
    						widthFree ? Double.MAX_VALUE : Math.abs(maxWidth) / drawableWidth,
    						heightFree ? Double.MAX_VALUE : Math.abs(maxHeight) / drawableHeight);

    				// Resize both 
    				super.onMeasure(
							MeasureSpec.makeMeasureSpec(
									(int)((drawableWidth * scale) + 0.5) + horizontalPadding, MeasureSpec.EXACTLY
							), 
    		    			MeasureSpec.makeMeasureSpec(
    		    					(int)((drawableHeight * scale) + 0.5) + verticalPadding, MeasureSpec.EXACTLY
    		    			)
    			    	);
    			} 
    			else {    	
    				// getIntrinsicWidth/Height return -1 for drawables with no intrinsic size, so
    				// measuring falls back to the normal path.
    				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    			}
    		}
    		// If we are resizing width to match the drawable
    		else if (this.matchDrawableWidth) {
    			final double drawableWidth = (double)(d.getIntrinsicWidth());
    			final double drawableHeight = (double)(d.getIntrinsicHeight());
    			
    			if (drawableWidth > 0.0) {
    		    	// The width spec passes through unchanged and the height follows the ratio.
    		    	// Example: maxWidth 200 and a 100x50 drawable give height 100 plus vertical
    		    	// padding. Adding 0.5 before the cast rounds to the nearest pixel.
    		    	super.onMeasure(
    		    		widthMeasureSpec, 
    		    		MeasureSpec.makeMeasureSpec(
    		    			(int)((maxWidth * drawableHeight / drawableWidth) + 0.5) + verticalPadding, MeasureSpec.EXACTLY
    		    		)
    		    	);
    			}
    			else {
    				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    			}		
    		}
    		// If we are resizing the height to match the drawable
    		else if (this.matchDrawableHeight) {
    			final double drawableWidth = (double)(d.getIntrinsicWidth());
    			final double drawableHeight = (double)(d.getIntrinsicHeight());    			
    			
    			if (drawableHeight > 0.0) {
    		    	// Mirror of the width case. Example: maxHeight 100 and a 100x50 drawable give
    		    	// width 200 plus horizontal padding.
    		    	super.onMeasure(
    		    		MeasureSpec.makeMeasureSpec(
    		    			(int)((maxHeight * drawableWidth / drawableHeight) + 0.5) + horizontalPadding, MeasureSpec.EXACTLY
    		    		),
    		    		heightMeasureSpec
    		    	);
    			}
    			else {
    				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    			}
    		}
    		else {
    			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    		}
    	}
    	else {
    		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    	}
    }
}
