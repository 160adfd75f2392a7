package fr.torralio.android.common;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;

import androidx.core.content.res.ResourcesCompat;

public final class BitmapUtils {

	/**
	 * Scale a source bitmap to the desired spec, thus fitting the new bitmap in the specified destination width and
	 * height while keeping its aspect ratio.
	 * 
	 * @param source
	 * @param width
	 * @param height
	 * @return the scaled {@link Bitmap}
	 */
	public static Bitmap scaleToFit(final Bitmap source, final int width, final int height) {
		// Computes one scale factor per axis and uses the smaller, so both sides fit. Example:
		// 200x100 into 50x50 gives ratios 0.25 and 0.5, so the result is 50x25.
		float widthRatio = (float) width / source.getWidth();
		float heightRatio = (float) height / source.getHeight();
		if (widthRatio < heightRatio) {
			return Bitmap.createScaledBitmap(source, width,
					MathUtils.roundHalfUp(source.getHeight() * widthRatio), true);
		}
		else {
			return Bitmap.createScaledBitmap(source, MathUtils.roundHalfUp(source.getWidth() * heightRatio),
					height, true);
		}
	}

	/**
	 * Scale a source bitmap to the given height, keeping its aspect ratio.
	 * 
	 * @param source
	 * @param destHeight
	 * @return the scaled {@link Bitmap}
	 */
	public static Bitmap scaleToHeight(final Bitmap source, final int destHeight) {
		// Uses integer arithmetic, and the source height must not be 0. Example: 300x200 scaled to
		// height 50 gives 75x50.
		return Bitmap.createScaledBitmap(source, (source.getWidth() * destHeight) / source.getHeight(), destHeight, true);
	}

	/**
	 * Sets the paint to the largest text size, below 300, at which the text stays smaller than
	 * {@code width}x{@code height} pixels. The out bounds receive the surface to draw the text.
	 * 
	 * @param text
	 * @param width
	 * @param height
	 * @param outRect
	 */
	public static void fitTextSize(Paint paint, String text, final float width, final float height, Rect outRect) {
		fitTextSize(paint, text, width, height, outRect, 300);
	}

	/**
	 * Sets the paint to the largest text size, below {@code maxSize}, at which the text stays smaller than
	 * {@code width}x{@code height} pixels. The out bounds receive the surface to draw the text.
	 * 
	 * @param text
	 * @param width
	 * @param height
	 * @param outRect
	 * @param maxSize
	 */
	public static void fitTextSize(Paint paint, String text, final float width, final float height, Rect outRect,
			final int maxSize) {
		// Tries sizes upward from 2 and stops at the first whose bounds reach width or height,
		// then steps back one size. If nothing overflows, the paint stays at maxSize - 1. outRect
		// keeps the bounds of the last size that fit, and is untouched if even size 2 overflows,
		// which leaves the paint at size 1.
		final int textLength = text.length();
		Rect bounds = new Rect();
		int size = 2;
		for (size = 2; size < maxSize; size++) {
			paint.setTextSize(size);
			paint.getTextBounds(text, 0, textLength, bounds);
			if ((bounds.width() >= width) || (bounds.height() >= height)) {
				size--;
				paint.setTextSize(size);
				break;
			}
			else if (outRect != null) {
				outRect.set(bounds);
			}
		}
	}

	/**
	 * Loads a bitmap from a drawable resource for the current display densityDpi, and sets the bitmap's density to
	 * match it.
	 * 
	 * @param context
	 * @param drawableId
	 * @return finalBitmap
	 */
	public static Bitmap loadDensityBitmap(final Context context, final int drawableId) {
		final Resources res = context.getResources();
		int densityDpi = res.getDisplayMetrics().densityDpi;
		// The drawable must be a BitmapDrawable. Its bitmap is tagged with the display density so
		// it draws at 1:1 on this screen.
		Bitmap sourceBitmap = ((BitmapDrawable) ResourcesCompat.getDrawableForDensity(res, drawableId, densityDpi,
				context.getTheme())).getBitmap();
		sourceBitmap.setDensity(densityDpi);
		return sourceBitmap;
	}

	public BitmapUtils() {
	}
}
