/*
 * An ImageView that sizes itself during measurement so that it keeps its drawable's aspect ratio.
 * The constructor reads the fit bits, an ancestor id and two ratios from XML attributes once.
 * onMeasure can first cap the available content size at a fraction of that ancestor's size.
 * Depending on the fit bits, it then derives height from width, width from height, or scales both
 * to fit the box. It hands the result to ImageView as EXACTLY specs. Without a drawable, or with
 * neither bit set, it measures like a plain ImageView.
 */
package net.mivorio.dev715649.app992346;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView
{
	private final boolean fitHeightToWidth;
	private final boolean fitWidthToHeight;
	private final int parentViewId;
	/**
	 * Fractions of the ancestor's width and height. They take effect only when parentViewId is set
	 * and at least one of them differs from 1.
	 */
	private final double widthRatio;
	private final double heightRatio;    
	
	public AspectRatioImageView(Context context, AttributeSet attrs)
	{
	    this(context, attrs, 0);
	}
	
	public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) 
	{
	    super(context,attrs,defStyle);
	    
	    // The attributes are read once here and the TypedArray is recycled at the end of the
	    // constructor, so it must not be used afterwards.
	    TypedArray a=context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
	    
	    // Bit 0 of fitMode sets fitHeightToWidth and bit 1 sets fitWidthToHeight, so a value
	    // of 3 turns on both.
	    fitHeightToWidth = (a.getInt(R.styleable.AspectRatioImageView_fitMode, 0) & 0x00000001) == 1;
	    fitWidthToHeight = (a.getInt(R.styleable.AspectRatioImageView_fitMode, 0) & 0x00000002) == 2;
	    // NO_ID, the default, turns off the ancestor cap completely.
	    parentViewId = a.getResourceId(R.styleable.AspectRatioImageView_parentViewId, NO_ID);
	    widthRatio = a.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.f);
	    heightRatio = a.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.f);
	    
	    a.recycle();
	}
	    
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
	    int widthMode = MeasureSpec.getMode(widthMeasureSpec);
	    int heightMode = MeasureSpec.getMode(heightMeasureSpec);
	    int widthSize = MeasureSpec.getSize(widthMeasureSpec);
	    int heightSize = MeasureSpec.getSize(heightMeasureSpec);

	    View parent = null;
	    double parentWidth = 0;
	    double parentHeight = 0;
		int paddingW = getPaddingLeft() + getPaddingRight();
		int paddingH = getPaddingTop() + getPaddingBottom();
	    // Sizes of the content area without padding; every ratio below works on these, and padding
	    // is added back only at the end.
	    double scaledWidthSize = MeasureSpec.getSize(widthMeasureSpec) - paddingW;
	    double scaledHeightSize = MeasureSpec.getSize(heightMeasureSpec) - paddingH;
	    
	    // Limit the available size to a fraction of the ancestor view with the given id
	    if ((parentViewId != NO_ID) && ((widthRatio != 1.f) || (heightRatio != 1.f)))
	    {
		    // Walks up through View ancestors until one has parentViewId; if the walk passes the
		    // root, parent ends up null and no cap applies.
		    parent = this.getParent() instanceof View? (View)this.getParent(): null;
		    while (parent != null)
		    {
		    	if (parent.getId() == parentViewId) break;
		    	parent = parent.getParent() instanceof View? (View)parent.getParent(): null;
		    }
		    if (parent != null)
		    {
		    	ViewGroup.LayoutParams lp = parent.getLayoutParams();
		    	if (lp != null)
		    	{
		    		// A fixed layout size wins; for MATCH_PARENT, WRAP_CONTENT or 0 it uses the
		    		// parent's last measured size. Example: px 1000, widthRatio 0.5, paddingW 20
		    		// gives parentWidth 480.
		    		int px = lp.width > 0? lp.width: parent.getMeasuredWidth();
		    		int py = lp.height > 0? lp.height: parent.getMeasuredHeight();
		    		parentWidth = px * widthRatio;
		    		parentHeight = py * heightRatio;
		    		parentWidth -= paddingW;
		    		parentHeight -= paddingH;
		    	}
		    }
	    }
	    // The cap can only shrink the size; a parentWidth of 0 or less means no cap was found.
	    if ((parentWidth > 0) && (scaledWidthSize > parentWidth)) scaledWidthSize = parentWidth;
	    if ((parentHeight > 0) && (scaledHeightSize > parentHeight)) scaledHeightSize = parentHeight;

	    Drawable d = getDrawable();
	    if (d != null) 
	    {
		    if (fitHeightToWidth && fitWidthToHeight)
		    {
		    	double iw = d.getIntrinsicWidth();
		    	double ih = d.getIntrinsicHeight();
		    	if ((iw > 0) && (ih > 0))
		    	{
		    		// The smaller scale is used so both sides fit. Example: a 400x300 box with a
		    		// 200x100 drawable gives rw 2 and rh 3, so r is 2 and the content becomes
		    		// 400x200.
		    		double rw = scaledWidthSize / iw;
		    		double rh = scaledHeightSize / ih;
		    		double r = Math.min(Math.abs(rw), Math.abs(rh));
	    		
		    		// Adding 0.5 before the int cast rounds to the nearest pixel for non-negative
		    		// values.
		    		widthSize = (int)(iw * r + 0.5);
			    	heightSize = (int)(ih * r + 0.5);
		    		widthSize += paddingW;
		    		heightSize += paddingH;
	
	    		    // EXACTLY makes ImageView take these sizes as given rather than apply its own
	    		    // rules.
	    		    super.onMeasure(MeasureSpec.makeMeasureSpec(widthSize, MeasureSpec.EXACTLY), 
	    		    			    MeasureSpec.makeMeasureSpec(heightSize, MeasureSpec.EXACTLY));
		    	}
		    	else super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		    }
		    else if (fitHeightToWidth)
		    {
		    	double w = d.getIntrinsicWidth();
		    	if (w > 0)
		    	{
		    		// The height follows from the spec's width, not from the width ImageView
		    		// finally measures. Example: a 300 content width and a 200x100 drawable give r
		    		// 0.5, so the height is 150 plus paddingH.
		    		double r = d.getIntrinsicHeight() / w;
		    		heightSize = (int)(scaledWidthSize * r + 0.5);
		    		heightSize += paddingH;
		    		super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(heightSize, MeasureSpec.EXACTLY));
		    	}
		    	else super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		    }
		    else if (fitWidthToHeight)
		    {	        
		    	double h = d.getIntrinsicHeight();
		    	if (h > 0)
		    	{
		    		// Mirror of the case above: a 200 content height and a 200x100 drawable give r
		    		// 2, so the width is 400 plus paddingW.
		    		double r = d.getIntrinsicWidth() / h;
		    		widthSize = (int)(scaledHeightSize * r + 0.5);
		    		widthSize += paddingW;
		    		super.onMeasure(MeasureSpec.makeMeasureSpec(widthSize, MeasureSpec.EXACTLY), heightMeasureSpec);
		    	}
		    	else super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		    }
		    else super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	    }
	    else super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}       
}
