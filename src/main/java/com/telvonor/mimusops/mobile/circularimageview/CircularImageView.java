package com.telvonor.mimusops.mobile.circularimageview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * An ImageView drawn clipped to a circle, inside a circular border. The drawable itself is left
 * as set (getDrawable() returns it, an AnimationDrawable keeps running): only the drawing is
 * clipped.
 */
public class CircularImageView extends ImageView {

	private int borderWidth = 4;
	private final Paint paintBorder = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Path clip = new Path();

	public CircularImageView(Context context) {
		super(context);
		init();
	}

	public CircularImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public CircularImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	private void init() {
		paintBorder.setStyle(Paint.Style.STROKE);
		paintBorder.setColor(Color.WHITE);
	}

	/**
	 * @param borderWidth width of the border ring in pixels, 0 for none
	 */
	public void setBorderWidth(int borderWidth) {
		this.borderWidth = borderWidth;
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		float cx = getWidth() / 2f;
		float cy = getHeight() / 2f;
		float radius = Math.min(getWidth(), getHeight()) / 2f;

		clip.reset();
		clip.addCircle(cx, cy, radius - borderWidth, Path.Direction.CW);
		canvas.save();
		canvas.clipPath(clip);
		super.onDraw(canvas);
		canvas.restore();

		if (borderWidth > 0) {
			paintBorder.setStrokeWidth(borderWidth);
			canvas.drawCircle(cx, cy, radius - borderWidth / 2f, paintBorder);
		}
	}
}
