/*
 * ImageView that draws itself with rounded corners. draw renders the normal image into an
 * offscreen bitmap, paints a rounded-rectangle mask into a second bitmap, and keeps only the image
 * pixels inside the mask before drawing the result onto the real canvas. The corner radius is
 * stored in pixels, converted from the value passed in through the screen density.
 */
package imsdk.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.ImageView;

/** 圆角图片类
 */
public class RoundedImageView extends ImageView {
	private final float density;
	/**
	 * Corner radius in pixels, as used by drawRoundRect.
	 */
	private float roundness;

	public RoundedImageView(Context context) {
		super(context);
		// density must be set before init, because setCornerRadius multiplies by it.
		this.density = getContext().getResources().getDisplayMetrics().density;
		init();
	}

	public RoundedImageView(Context context,
			AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.density = getContext().getResources().getDisplayMetrics().density;
		init();
	}

	public RoundedImageView(Context context,
			AttributeSet attrs) {
		super(context, attrs);
		this.density = getContext().getResources().getDisplayMetrics().density;
		init();
	}

	@Override
	public void draw(Canvas canvas) 
	{
		
		// A view without width or height has nothing to draw, and Bitmap.createBitmap rejects zero
		// width or height.
		int width = getWidth();
		int height = getHeight();
		if (width == 0 || height == 0) {
			return;
		}
		// Two full-size ARGB_8888 bitmaps are allocated on every draw call.
		Bitmap content = Bitmap.createBitmap(width,height, Bitmap.Config.ARGB_8888);
		Bitmap masked = Bitmap.createBitmap(width,height, Bitmap.Config.ARGB_8888);
		Canvas contentCanvas = new Canvas(content);
		Canvas maskedCanvas = new Canvas(masked);
		Paint paint = new Paint();
		paint.setAntiAlias(true);
		// Opaque black: only its alpha matters for the mask.
		paint.setColor(Color.BLACK);
		super.draw(contentCanvas);
		// Clearing to fully transparent keeps the area outside the rounded corners transparent in
		// the output.
		maskedCanvas.drawARGB(0, 0, 0, 0);
		maskedCanvas.drawRoundRect(new RectF(0.0F, 0.0F, width, height),this.roundness, this.roundness, paint);
		// SRC_IN keeps content pixels only where the mask already has alpha, which cuts the image
		// to the rounded rectangle.
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		maskedCanvas.drawBitmap(content, 0.0F, 0.0F, paint);
		canvas.drawBitmap(masked, 0.0F, 0.0F, new Paint());
		return;
	}

	public float getCornerRadius() 
	{
		// Converts the stored pixels back by density only. After setCornerRadius(45), this returns
		// 50, the value after the division by 0.9.
		return this.roundness / this.density;
	}

	public void setCornerRadius(float radius) 
	{
	    float max;
	    float min;
	    
	    // The input is clamped to 0..90 before scaling. For example, 120 becomes 90, and with
	    // density 2 that gives 90 / 0.9 * 2 = 200 px.
	    if (radius >= 90)
	    {
	        max = 90;
	    }
	    else if(radius <= 0)
	    {
	        min = 0;
	        max = min;
	    }
	    else
	    {
	        max = radius;
	    }
	    
		this.roundness = max / 0.9f * this.density;
	}

	private void init() {
		// Starts with a radius of 0, so the corners are square until setCornerRadius is called.
		setCornerRadius(0.0F);
	}

}
