/*
 * Draws a rounded progress bar into a bitmap and keeps the last one. Changing the size or fill
 * color drops it, and rendering the same progress again returns the same bitmap.
 */
package fr.torralio.android.common;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.RectF;

public class ProgressBarBitmap {

	private int width;

	private int height;

	private int borderColor = Color.LTGRAY;

	private int trackColor = Color.BLACK;

	private int fillColor = Color.WHITE;

	/**
	 * -1 marks an empty cache, so the next render of any 0-100 value redraws.
	 */
	private int progress = -1;

	private Bitmap cachedBitmap = null;

	public void clearCache() {
		this.cachedBitmap = null;
		this.progress = -1;
	}

	public final void setFillColor(int value) {
		if (fillColor != value) {
			fillColor = value;
			clearCache();
		}
	}

	public void setHeight(int value) {
		if (height != value) {
			height = value;
			clearCache();
		}
	}

	public void setWidth(int value) {
		if (width != value) {
			width = value;
			clearCache();
		}
	}

	/**
	 * 
	 * @param progress
	 *            0-100
	 */
	public Bitmap renderProgress(int progress) {
		if (this.progress != progress) {
			final Paint paint = new Paint();
			final RectF bounds = new RectF();
			cachedBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(cachedBitmap);
			// Shapes start 2 pixels in; the right and bottom edges sit at width - 4 and height -
			// 4, with a corner radius of a tenth of the height.
			float radius = 0.1f * height;
			int effectiveWidth = width - 4;
			int effectiveHeight = height - 4;
			paint.setAntiAlias(true);

			// track bounds
			paint.setStyle(Style.FILL);
			// From 100 up, the whole track takes the fill color and the partial bar is skipped.
			paint.setColor(progress >= 100 ? fillColor : trackColor);
			bounds.set(2, 2, effectiveWidth, effectiveHeight);
			canvas.drawRoundRect(bounds, radius, radius, paint);

			// element
			if ((progress > 0) & (progress < 100)) {
				paint.setColor(fillColor);
				// Width 104 and progress 50 put the fill's right edge at 50.
				bounds.set(2, 2, progress * effectiveWidth / 100, effectiveHeight);
				canvas.drawRoundRect(bounds, radius, radius, paint);
			}

			// border
			paint.setStyle(Style.STROKE);
			paint.setColor(borderColor);
			bounds.set(2, 2, effectiveWidth, effectiveHeight);
			canvas.drawRoundRect(bounds, radius, radius, paint);

			this.progress = progress;
		}
		return cachedBitmap;
	}

}
