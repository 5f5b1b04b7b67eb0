/*
 * FrameLayout whose height is its measured width times a ratio read from the aspect XML attribute.
 * The width spec passes through unchanged, and children are then measured by FrameLayout against
 * the derived height.
 */
package co.brivovik.jamo.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import co.brivovik.jamo.R;

public class FixedAspectLayout extends FrameLayout {
	 /**
	  * The constructor always calls init, which replaces this value with the attribute, or with 1
	  * when the attribute is absent.
	  */
	 private float aspect = 1.77777f;
	    
	    public FixedAspectLayout(Context context, AttributeSet attrs) {
	        super(context, attrs);
	        init(context, attrs);
	    }
	    
	    private void init(Context context, AttributeSet attrs) {
	        TypedArray typedArray = context.obtainStyledAttributes(attrs, 
	                        R.styleable.FixedAspectLayout);
	        aspect = typedArray.getFloat(R.styleable.FixedAspectLayout_aspect, 1);
	        // TypedArray instances are pooled, so they must be recycled once the value has been
	        // read.
	        typedArray.recycle();
	    }
	    
	    @Override
	    protected void onMeasure(int widthMeasureSpec,
	                             int heightMeasureSpec) {
	        int width = View.MeasureSpec.getSize(widthMeasureSpec);
	        int height = View.MeasureSpec.getSize(heightMeasureSpec);
	        // With width 300 and aspect 0.5, newHeight is 150. The parent's height size is ignored
	        // but its mode is kept, so under EXACTLY the layout is exactly newHeight tall and
	        // under AT_MOST that is its cap.
	        int newHeight = (int)(width * aspect);
	        super.onMeasure(
	            View.MeasureSpec.makeMeasureSpec(width,
	                                  View.MeasureSpec.getMode(widthMeasureSpec)),
	            View.MeasureSpec.makeMeasureSpec(newHeight,
	                                  View.MeasureSpec.getMode(heightMeasureSpec)));
	    }

}
