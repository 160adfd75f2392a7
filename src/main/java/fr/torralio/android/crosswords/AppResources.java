/*
 * Lazily builds and caches drawing resources shared across screens: scaled icon bitmaps, tiled
 * strips for level and evaluation marks, a progress bar renderer and two typefaces read from
 * assets. Each getter builds its object on the first call and returns that same instance
 * afterwards. Pixel sizes are dp values multiplied by the display density of the context passed on
 * that first call. clearCache drops the bitmap-based objects so that later calls rebuild them,
 * while the fonts stay loaded.
 */
package fr.torralio.android.crosswords;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Typeface;

import fr.torralio.android.common.BitmapUtils;
import fr.torralio.android.common.ProgressBarBitmap;
import fr.torralio.android.common.ScaledBitmap;
import fr.torralio.android.common.TiledBitmap;

public final class AppResources {
	/**
	 * One entry per iconIds index, passed to ScaledBitmap as the height in dp of the icon of the
	 * same ordinal. Both arrays must keep the same length, 11.
	 */
	public static final byte[] iconHeights = {
		58, 58,
		58, 58,
		58, 58,
		58, 58,
		32, 32,
		32, };
	public static final int[] iconIds = {
		R.drawable.cwicon,
		R.drawable.awicon,
		R.drawable.sdicon,
		R.drawable.donicon,
		R.drawable.noadsicon,
		R.drawable.tkicon,
		R.drawable.rlicon,
		R.drawable.cofficon,
		R.drawable.btn_close,
		R.drawable.btn_share,
		R.drawable.btn_next,
	};
	/**
	 * Each of these stays null until its getter first runs; clearCache resets all but the two
	 * fonts.
	 */
	private static ScaledBitmap[] bitmapCache = null;
	private static ProgressBarBitmap progressStyle = null;
	private static TiledBitmap levelStyle = null;
	private static TiledBitmap evalStyle = null;
	private static Typeface bookFont = null;
	private static Typeface boldFont = null;

	/**
	 * Maps a grid type code to its background drawable; codes 1 to 4 each have their own, and any
	 * other code, including 0 or negatives, gets the main background.
	 */
	public static int getBackgroundRes(byte gridType) {
		switch(gridType) {
			case 4:{
				return R.drawable.tkbg;
			}
			case 2:{
				return R.drawable.cwbg;
			}
			case 1:{
				return R.drawable.awbg;
			}
			case 3:{
				return R.drawable.sdbg;
			}
			default:{
				return R.drawable.mainbg;
			}
		}
	}
	/**
	 * ordinal indexes both iconIds and iconHeights. A value outside 0..10 throws. Each icon is
	 * built once and then reused.
	 */
	public static Bitmap loadIcon(Context context, int ordinal) {
		if(bitmapCache==null) {
			// Sized from iconIds so every valid ordinal has its own slot.
			bitmapCache = new ScaledBitmap[iconIds.length];
		}
		if(bitmapCache[ordinal]==null) {
			bitmapCache[ordinal] = new ScaledBitmap(context, getIconRes(ordinal), iconHeights[ordinal]);
		}
		return bitmapCache[ordinal].getBitmap();
	}
	public static TiledBitmap getEvalStyle(Context context) {
		if(evalStyle==null) {
			float density = context.getResources().getDisplayMetrics().density;
			evalStyle = new TiledBitmap();
			evalStyle.setCount(3);
			// With density 2.0 the strip is 160 px wide with 16 px between its 3 tiles; the cast
			// truncates fractions, so 1.33 gives 106 and 10.
			evalStyle.setWidth((int)(80 * density));
			evalStyle.setSpacing((int)(8 * density));
			evalStyle.setTiles(BitmapUtils.loadDensityBitmap(context, R.drawable.eval));
		}
		return evalStyle;
	}
	private static Typeface loadBookFont(Context context) {
		if(bookFont==null) {
			bookFont = Typeface.createFromAsset(context.getAssets(), "fonts/Gravity-Book.ttf");
		}
		return bookFont;
	}
	private static Typeface loadBoldFont(Context context) {
		if(boldFont==null) {
			boldFont = Typeface.createFromAsset(context.getAssets(), "fonts/Gravity-Bold.ttf");
		}
		return boldFont;
	}
	public static Typeface getBookFont(Context context) {
		return loadBookFont(context);
	}
	public static TiledBitmap getLevelStyle(Context context) {
		if(levelStyle==null) {
			float density = context.getResources().getDisplayMetrics().density;
			levelStyle = new TiledBitmap();
			levelStyle.setCount(3);
			levelStyle.setWidth((int)(80 * density));
			// Same width as the evaluation strip but only 4 dp spacing, so 8 px at density 2.0.
			levelStyle.setSpacing((int)(4 * density));
			levelStyle.setTiles(BitmapUtils.loadDensityBitmap(context, R.drawable.level));
		}
		return levelStyle;
	}
	public static Typeface getBookTypeface(Context context) {
		return loadBookFont(context);
	}
	public static ProgressBarBitmap getProgressStyle(Context context) {
		if(progressStyle==null) {
			float density = context.getResources().getDisplayMetrics().density;
			progressStyle = new ProgressBarBitmap();
			progressStyle.setWidth((int)(80 * density));
			// At density 1.5 the bar is 120 x 15 px.
			progressStyle.setHeight((int)(10 * density));
		}
		return progressStyle;
	}
	/**
	 * Throws ArrayIndexOutOfBoundsException for an ordinal outside 0..10.
	 */
	public static int getIconRes(int ordinal) {
		return iconIds[ordinal];
	}

	/**
	 * Fonts are not reset here; the next getter call rebuilds each object with the density of the
	 * context then passed.
	 */
	public static void clearCache() {
		bitmapCache = null;
		progressStyle = null;
		levelStyle = null;
		evalStyle = null;
	}
	public static Typeface getBoldFont(Context context) {
		return loadBoldFont(context);
	}
	/**
	 * Only Typeface.BOLD selects the bold face; every other style, including ITALIC and
	 * BOLD_ITALIC, falls to the book face.
	 */
	public static Typeface getFont(Context context, int style) {
		switch (style) {
            default: {
                return loadBookFont(context);
            }
			case Typeface.BOLD: {
				return loadBoldFont(context);
			}
        }
	}
}
