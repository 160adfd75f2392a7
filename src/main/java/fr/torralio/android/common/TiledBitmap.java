/*
 * Builds rows of tiles: for k of n slots, k start tiles are followed by end tiles in the remaining
 * slots, and each row is cached by k. Count, width and spacing must be set before the tiles,
 * because the tile width is derived from them. Changing width, spacing or tiles drops the cached
 * rows.
 */
package fr.torralio.android.common;

import android.graphics.Bitmap;
import android.graphics.Canvas;

public class TiledBitmap {

	private Bitmap firstTile;
	private Bitmap endTile;
	private Bitmap[] tileCache = null;
	private int spacing;
	private int width;

	public int getCount() {
		return tileCache == null ? 0 : tileCache.length;
	}

	/**
	 * A new count empties the cache but leaves the tiles at their old scaled width.
	 */
	public void setCount(int count) {
		if (count != getCount()) {
			tileCache = new Bitmap[count];
		}
	}

	public void setSpacing(int newValue) {
		spacing = newValue;
		clearCache();
	}

	public void setWidth(int newValue) {
		width = newValue;
		clearCache();
	}

	// Rows drawn with the old tiles, width or spacing are dropped.
	private void clearCache() {
		if (tileCache != null) {
			tileCache = new Bitmap[tileCache.length];
		}
	}

	public Bitmap getTile(int count) {
		// A count of zero or less gives a blank, uncached alpha-only bitmap of row size.
		if (count <= 0) {
			return Bitmap.createBitmap(width, firstTile.getHeight(), Bitmap.Config.ALPHA_8);
		}
		// Counts above the slot total are capped, so they share the full row.
		count = MathUtils.clampInt(count, 1, tileCache.length);
		int index = count - 1;
		if (tileCache[index] == null) {
			final Bitmap bitmap = Bitmap.createBitmap(width, firstTile.getHeight(), Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(bitmap);
			for (int i = 0; i < count; i++) {
				canvas.drawBitmap(firstTile, 0, 0, null);
				canvas.translate(firstTile.getWidth() + spacing, 0);
			}
			if (endTile != null) {
				for (int i = count; i < tileCache.length; i++) {
					canvas.drawBitmap(endTile, 0, 0, null);
					canvas.translate(endTile.getWidth() + spacing, 0);
				}
			}
			tileCache[index] = bitmap;
		}
		return tileCache[index];
	}

	public final void setTiles(Bitmap source) {
		setTilesWithEnd(source, null);
	}

	public final void setTilesWithEnd(final Bitmap startSource, final Bitmap endSource) {
		int count = getCount();
		// Integer division happens before rounding: width 100, spacing 5 and count 3 give (100 -
		// 10) / 3 = 30; a count of zero throws.
		int tileWidth = MathUtils.roundToInt((width - (count - 1) * spacing) / count);
		if (startSource.getWidth() == tileWidth) {
			firstTile = startSource;
		}
		else {
			// Scaling keeps the aspect ratio, so rows take the scaled start tile's height.
			firstTile = Bitmap.createScaledBitmap(startSource, tileWidth,
					startSource.getHeight() * tileWidth / startSource.getWidth(), true);
		}
		if (endSource == null || endSource.getWidth() == tileWidth) {
			endTile = endSource;
		}
		else {
			endTile = Bitmap.createScaledBitmap(endSource, tileWidth, endSource.getHeight() * tileWidth / endSource.getWidth(),
					true);
		}
		clearCache();
	}
}
