package com.telvonor.mimusops.mobile.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;

/**
 * Draws a bitmap scaled to the bounds, with rounded corners (radius: a tenth of the shorter side).
 * release() drops this drawable's reference to the bitmap; the shader keeps what it draws, so the
 * drawable still draws after release().
 */
public class ImsImageRounded extends Drawable {

	private Bitmap bitmap;
	private final Paint paint;
	private final int width;
	private final int height;
	private final RectF rect = new RectF();
	private final Matrix matrix = new Matrix();

	public ImsImageRounded(Bitmap bitmap) {
		this.bitmap = bitmap;
		this.width = bitmap.getWidth();
		this.height = bitmap.getHeight();
		this.paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		this.paint.setShader(new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
	}

	@Override
	public void draw(Canvas canvas) {
		rect.set(getBounds());
		matrix.setScale(rect.width() / width, rect.height() / height);
		matrix.postTranslate(rect.left, rect.top);
		paint.getShader().setLocalMatrix(matrix);
		float radius = Math.min(rect.width(), rect.height()) / 10f;
		canvas.drawRoundRect(rect, radius, radius, paint);
	}

	@Override
	public int getIntrinsicWidth() {
		return width;
	}

	@Override
	public int getIntrinsicHeight() {
		return height;
	}

	@Override
	public void setAlpha(int alpha) {
		paint.setAlpha(alpha);
		invalidateSelf();
	}

	@Override
	public void setColorFilter(ColorFilter cf) {
		paint.setColorFilter(cf);
		invalidateSelf();
	}

	@Override
	public int getOpacity() {
		return PixelFormat.TRANSLUCENT;
	}

	/**
	 * Drops the reference to the source bitmap.
	 */
	public void release() {
		bitmap = null;
	}
}
