/*
 * Draws a grid whose WALL cells are filled, whose first row and first column carry 1-based column
 * and row numbers, and whose other non-empty cells show their letter. updateLayout must run first:
 * when dirty, it sizes the number text to an 8 by 8 scaled square and sets the number offsets that
 * drawNumber uses. drawGridLines visits cells row by row, skips cells outside the scrolled view,
 * and wraps the pass between drawHighlights and the superclass grid lines.
 */
package fr.torralio.android.crosswords.view;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

import app.grid.Board;

import fr.torralio.android.common.BitmapUtils;
import fr.torralio.android.common.CodePointBuffer;
import fr.torralio.android.crosswords.AppResources;

/**
 * <p>
 * Grid with selectable words and numbers
 * </p>
 */
public class NumberGrid extends WordSelectionGrid {

	protected final Paint blackCellPaint = new Paint();
	protected final Paint numberPaint = new Paint();

	// number dimensions
	protected float numberOffsetX;
	protected float numberOffsetY;

	public NumberGrid(GridView view) {
		super(view);

		blackCellPaint.setStyle(Paint.Style.FILL);
		blackCellPaint.setAntiAlias(false);

		numberPaint.setStyle(Paint.Style.FILL);
		numberPaint.setAntiAlias(true);
		numberPaint.setTypeface(AppResources.getBookTypeface(view.getContext()));
		numberPaint.setTextAlign(Paint.Align.CENTER);
	}

	@Override
	public void drawGridLines(Canvas canvas) {
		int width = this.grid.getDescription().getColumns();
		float cellWidth = 30 * this.scale;
		float cellHeight = 30 * this.scale;
		// A cell is drawn only if its left edge lies within two cell widths left of the viewport.
		float minX = -cellWidth * 2 - this.scrollX;
		float maxX = this.viewWidth - this.scrollX;
		float minY = -cellWidth * 2 - this.scrollY;
		float maxY = this.viewHeight - this.scrollY;

		drawHighlights(canvas);

		int[] cells = grid.getCells();
		float top = 0;
		float left = 0;
		int y = 0;
		int x = 0;

		for (int i = 0; i < cells.length; i++) {
			if (top > minY && left > minX && left < maxX) {
				// WALL marks a black cell, 32 an empty one
				boolean blackCell = (cells[i] == Board.WALL);
				if (blackCell) {
					canvas.drawRect(left, top, left + cellWidth, top + cellHeight, blackCellPaint);
				}
				// The first row shows column numbers and the first column shows row numbers; cell
				// (0,0) takes the column branch and shows 1. Example: row 0, column 3 shows "4";
				// row 2, column 0 shows "3".
				if (y == 0) {
					drawNumber(canvas, x + 1, left, top, blackCell);
				} else if (x == 0) {
					drawNumber(canvas, y + 1, left, top, blackCell);
				}
				if (!blackCell && cells[i] != 32) {
					int charCount = CodePointBuffer.codePointToChars(cells[i]);
					canvas.drawText(CodePointBuffer.getBuffer(), 0, charCount, left + letterOffsetX, top + letterOffsetY, letterPaint);
				}
			}

			x++;
			left += cellWidth;
			if (x >= width) {
				y++;
				top += cellHeight;
				// Rows go downward, so once a row starts below the view the loop stops.
				if (top > maxY) {
					break;
				}
				left = 0;
				x = 0;
			}
		}

		super.drawGridLines(canvas);
	}

	// draw number
	private void drawNumber(Canvas canvas, int number, float left, float top, boolean blackCell) {
		// Numbers on wall cells take their own color so they stay readable against the fill.
		numberPaint.setColor(blackCell ? colors.blackCellNumberColor : colors.numberColor);
		canvas.drawText(Integer.toString(number), left + numberOffsetX, top + numberOffsetY, numberPaint);
	}

	@Override
	public void updateLayout() {
		boolean dirty = this.dirty;
		super.updateLayout();
		blackCellPaint.setColor(colors.blackCellColor);

		if (dirty) {
			float squareX = 8 * scale;
			float squareY = 8 * scale;
			// Grids up to 9 by 9 need only one-digit numbers; larger ones are sized using the
			// two-digit sample "19".
			String maxNumberDigits = (this.grid.getWidth() <= 9 && this.grid.getHeight() <= 9 ? "9" : "19");
			Rect bounds = new Rect();
			BitmapUtils.fitTextSize(numberPaint, maxNumberDigits, squareX, squareY, bounds);
			// Centers number text horizontally in the 8-unit square, inset by one scaled unit, and
			// sets its baseline one unit below the top plus the text height.
			numberOffsetX = 1 * scale + squareY / 2;
			numberOffsetY = 1 * scale + bounds.height();
		}
	}
}
