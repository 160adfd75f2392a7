/*
 * Draws and edits a crossword grid. drawGridLines walks the cell array row by row and paints block
 * cells with their clue letters, then selection highlights, entered letters and wrong-cell
 * overlays, then the inner lines and a thick border. The key and input handlers move the selection
 * along the current direction, or write and erase letters in non-block cells, then re-check the
 * solved state and request a redraw. The inherited grid is cast to PlainGrid, so it must be one.
 */
package fr.torralio.android.crosswords.view;

import android.graphics.Canvas;
import android.view.KeyEvent;

import app.grid.Board;
import app.grid.GridDescription;
import app.grid.PlainGrid;

import fr.torralio.android.common.CodePointBuffer;

public class CrosswordEditor extends SelectionGrid {

	public CrosswordEditor(final GridView view) {
		super(view);
	}
	
	@Override
	public void drawGridLines(Canvas canvas) {
		
		final GridDescription info = grid.getDescription();
		final PlainGrid grid = getPlainGrid();

		final int rows = info.getRows();
		final int cols = info.getColumns();

		// Cells are 30 units square times the scale factor, so a scale of 1.5 gives 45-pixel
		// cells.
		final float cw = (30 * scale);
		final float ch = (30 * scale);

		final float maxx = cw * cols;
		final float maxy = ch * rows;

		final float strokeWidth = gridPaint.getStrokeWidth();

		// lx and ly are the right and bottom limits, shifted by the scroll offsets. lmx and lmy
		// sit two cells before the left and top edges, so partly visible cells are still drawn.
		final float lx = viewWidth - scrollX;
		final float ly = viewHeight - scrollY;
		
		final float lmx = 0 - (cw * 2) - scrollX;
		final float lmy = 0 - (ch * 2) - scrollY;

		final int[] cells = grid.getCells();
		final int[] blockLetters = grid.getClues();

		int row = 0;
		int col = 0;
		float cellx = 0;
		float celly = 0;

		// i indexes every cell. j counts the block cells seen so far and indexes the clue array,
		// which has one entry per '#' cell. For example, with cells "A#B#" the second '#' uses
		// clue index 1.
		for (int i = 0, j = 0; i < cells.length; i++) {
			if (celly > lmy && cellx > lmx && cellx < lx) {
				final boolean isBlockMode = (cells[i] == '#');
				int clueChar;
				if (isBlockMode) {
					clueChar = blockLetters[j];
					canvas.drawRect(cellx, celly, cellx + cw, celly + ch,
							fillPaint);
				} else {
					if (cells[i] == ' ') {
						clueChar = 0;// no clue
					} else {
						clueChar = cells[i];
					}
				}

				final CellHighlight highlight = getHighlight(row, col);
				if (highlight != CellHighlight.NONE) {
					highlightPaint
							.setColor(highlight == CellHighlight.PRIMARY ? colors.primaryHighlightColor
									: colors.secondaryHighlightColor);
					canvas.drawRect(cellx, celly, cellx + cw, celly + ch,
							highlightPaint);
				}

				// If a clue is specified, draw it in the cell.
				if (clueChar != 0) {
					// Writes the code point into the shared buffer and returns how many chars to
					// draw from it.
					final int charLength = CodePointBuffer
							.codePointToChars(clueChar);
					canvas.drawText(CodePointBuffer.getBuffer(), 0, charLength,
							cellx + letterOffsetX, celly + letterOffsetY,
							letterPaint);
				}

				if (!isBlockMode) {
					if (isWrong(i)) {
						highlightPaint.setColor(colors.wordHighlightColor);
						canvas.drawRect(cellx, celly, cellx + cw, celly + ch,
								highlightPaint);
					}
				}
			}

			// This sits outside the visibility test so that j still advances for block cells that
			// are skipped off screen.
			if (cells[i] == '#') {
				j++;
			}

			col++;
			cellx += cw;

			if (col >= cols) {
				row++;
				celly += ch;
				// Once a row starts below the bottom limit, no later row can be visible, so the
				// walk stops.
				if (celly > ly) {
					break;
				}
				col = 0;
				cellx = 0;
			}
		}

		
		// Start at 1 for both x and y to skip the lines at the far edges. We
		// will
		// draw these in another color with a larger width, later.
		float pos = ch;
		gridPaint.setColor(colors.gridLineColor);
		// Only inner lines are drawn here, starting one cell in. Each loop stops once it passes
		// the visible edge.
		for (int y = 1; y < rows; y++) {
			gridPaint.setStrokeWidth(strokeWidth);
			canvas.drawLine(0, pos, maxx, pos, gridPaint);
			pos += ch;
			if (pos >= ly) {
				break;
			}
		}

		pos = cw;
		for (int x = 1; x < cols; x++) {
			gridPaint.setStrokeWidth(strokeWidth);
			canvas.drawLine(pos, 0, pos, maxy, gridPaint);
			pos += cw;
			if (pos >= lx) {
				break;
			}
		}

		gridPaint.setColor(colors.borderColor);
		gridPaint.setStrokeWidth(strokeWidth * 2);
		// The border is pushed out by one stroke width so its doubled stroke falls outside the
		// cells. The width is restored afterwards because gridPaint is shared.
		canvas.drawRect(-strokeWidth, -strokeWidth, maxx + strokeWidth, maxy
				+ strokeWidth, gridPaint);
		gridPaint.setStrokeWidth(strokeWidth);
	}

	public final PlainGrid getPlainGrid() {
		return (PlainGrid) grid;
	}

	@Override
	protected void onCellSelected(int row, int col, boolean isHorizontal) {
		super.onCellSelected(row, col, isHorizontal);
		
	}


	@Override
	public boolean handleKey(int keyCode) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_DPAD_CENTER:
		case KeyEvent.KEYCODE_ENTER:
			Board.Cursor cursor = grid.newCursor(selectedRow, selectedColumn,
					this.across, true);
			// The first step skips the current cell, so the selection moves to the next non-block
			// cell in the current direction. The key is consumed even when no such cell exists.
			for (cursor.step(); cursor.hasNext();) {
				int b = cursor.nextSolution();
				if (b != '#') {
					onCellSelected(cursor.getRow(), cursor.getCol(), across);
					break;
				}
			}
			return true;
		default:
			return super.handleKey(keyCode);
		}
	}

	@Override
	public void handleInput(int spec, int letter) {
		switch (spec) {
		case ' ':
		// Blanks the selected cell. Block cells and an empty selection (column -1) are left
		// unchanged.
		case '\u2190': // erase the cell
			if (selectedColumn != -1) {

				if (grid.getCellAt(selectedRow, selectedColumn) != '#') {
					grid.setCellAt(selectedRow, selectedColumn, ' ');
					grid.checkSolved();
					view.postInvalidate();
				}
			}
			break;

		case '\u21b9':
			jumpToNextWord();
			break;

		default:
			if (selectedColumn != -1) {
				if (grid.getCellAt(selectedRow, selectedColumn) != '#') {
					// spec chooses the action and letter carries the code point written into the
					// cell.
					grid.setCellAt(selectedRow, selectedColumn, letter);
					grid.checkSolved();
					view.postInvalidate();
				}
			}
			break;
		}
	}
}
