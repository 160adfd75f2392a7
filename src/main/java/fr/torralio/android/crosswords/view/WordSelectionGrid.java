package fr.torralio.android.crosswords.view;

import android.graphics.Canvas;
import android.util.Log;

import app.grid.Board;
import app.grid.ConstrainedGrid;

import fr.torralio.android.common.MathUtils;

public abstract class WordSelectionGrid extends BaseGridRenderer {

	/**
	 * If a word is selected, we keep track of its position and length here.
	 * These are used when drawing highlight color on the word and for keeping
	 * track of which direction we're going when the user presses an arrow key.
	 */
	protected int wordStart = -1;
	/**
	 * Both bounds are column indexes when across and row indexes when down. -1 means no word is
	 * selected.
	 */
	protected int wordEnd = -1;

	/**
	 * Returns PRIMARY for the selected square, SECONDARY for the rest of the
	 * selected word and NONE otherwise.
	 * 
	 * @param row
	 *            The row of the square to check for highlighting.
	 * @param col
	 *            The column of the square to check for highlighting.
	 */
	@Override
	public CellHighlight getHighlight(final int row, final int col) {

		if (across) {
			// Check if this square is in the selected row(across)
			if (row == selectedRow) {
				if (col == selectedColumn) {
					return CellHighlight.PRIMARY;
				} else if (col >= wordStart && col <= wordEnd) {
					return CellHighlight.SECONDARY;
				}
			}
		} else {
			// Check if this is in the selected column(down)
			if (col == selectedColumn) {
				if (row == selectedRow) {
					return CellHighlight.PRIMARY;
				} else if (row >= wordStart && row <= wordEnd) {
					return CellHighlight.SECONDARY;
				}
			}
		}
		return CellHighlight.NONE;
	}

	@Override
	protected void onCellSelected(int row, int col, boolean isHorizontal) {
		
		

		// Log and clamp indexes that fall outside the grid.
		if(row < 0 || row >= grid.getHeight() || col<0 || col>=grid.getWidth()) {
			Log.e("NGHS_CW", "BAD INDEX row="+row+" col="+col);
			// For example, col 15 on a 15-wide grid becomes 14, so the row-major solution lookup
			// below stays in bounds.
			row = MathUtils.clampInt(row, 0, grid.getHeight() - 1);
			col = MathUtils.clampInt(col, 0, grid.getWidth() - 1);
		}
		// Selecting a block cell clears the selection.
		if (grid.getSolution()[row * grid.getWidth() + col] == '#') {
			onEscape();
			return;
		}

		final ConstrainedGrid.LineCursor cur = getConstrainedGrid().lineCursor(row, col,
				isHorizontal);
		wordStart = cur.getStart();
		wordEnd = cur.getEnd();
		// If the selected word is only one space long, switch to the other
		// direction as long as it doesn't hit an unused cell.
		if (cur.length() == 1) {
			final ConstrainedGrid.LineCursor cur2 = getConstrainedGrid().lineCursor(row, col,
					!isHorizontal);
			// The direction flips only when the crossing word is longer. A cell isolated both ways
			// keeps the requested direction.
			if (cur2.length() > 1) {
				wordStart = cur2.getStart();
				wordEnd = cur2.getEnd();
				isHorizontal = !isHorizontal;
			}
		}

		setSelection(row, col, isHorizontal);
	}

	

	public void drawHighlights(final Canvas canvas) {
		if (wordStart == -1) {
			// With no word selected, the pass still runs when the user can solve, so wrong cells
			// are still marked.
			if (!hasUserAnswers()) {
				// Nothing to highlight
				return;
			}
		}

		final int cols = grid.getDescription().getColumns();
		final float cw = (30 * scale);
		final float ch = (30 * scale);

		final float lx = viewWidth - scrollX;
		final float ly = viewHeight - scrollY;
		final float lmx = 0 - (cw * 2) - scrollX;
		final float lmy = 0 - (ch * 2) - scrollY;
		
		final int[] cells = grid.getCells();
		int row = 0;
		int col = 0;
		float cellx = 0;
		float celly = 0;
		
		for (int i = 0; i < cells.length; i++) {
			// Same culling as the grid pass: only cells from two cells before the visible top-left
			// edge to the right edge are drawn, stopping past the bottom.
			if (celly > lmy && cellx > lmx && cellx < lx) {
				if (cells[i] != '#') {

					final CellHighlight highlight = getHighlight(row, col);
					if (highlight != CellHighlight.NONE) {
						highlightPaint
								.setColor(highlight == CellHighlight.PRIMARY ? colors.primaryHighlightColor
										: colors.secondaryHighlightColor);
						canvas.drawRect(cellx, celly, cellx + cw, celly + ch,
								highlightPaint);
					}

					if (isWrong(i)) {
						highlightPaint.setColor(colors.wordHighlightColor);
						canvas.drawRect(cellx, celly, cellx + cw, celly + ch,
								highlightPaint);
					}
				}
			}
			
			col++;
			cellx += cw;

			if (col >= cols) {
				row++;
				celly += ch;
				if (celly > ly) {
					break;
				}
				col = 0;
				cellx = 0;
			}
		}
	}

	@Override
	protected void onEscape() {
		wordEnd = wordStart = -1;
		// With the selected row and column at -1, getHighlight returns NONE for every drawn cell.
		setSelection(-1, -1, false);
		
	}

	@Override
	protected void jumpToNextWord() {
		final ConstrainedGrid.LineCursor cur1 = getConstrainedGrid().lineCursor(selectedRow, selectedColumn, this.across);
		if(cur1.isValid()) {
			final Board.Cursor cursor  = grid.newCursor(cur1.getLastRow(), cur1.getLastColumn(), cur1.isHorizontal(), true);
			if(cursor.isValid()) {
				cursor.step();
				while(cursor.hasNext()) {
					// step() moves off the start cell. The first cell after it holding ' ' is
					// selected; if there is none, the selection is kept.
					if(cursor.nextCell() == ' ') {
						onCellSelected(cursor.getRow(), cursor.getCol(), across);
						break;
					}
				}
			}
		}		
	}

	public WordSelectionGrid(final GridView view) {
		super(view);
	}

	@Override
	public void updateLayout() {
		super.updateLayout();
	}

	public final ConstrainedGrid getConstrainedGrid() {
		// This throws ClassCastException when grid is not a ConstrainedGrid.
		return (ConstrainedGrid) grid;
	}

}
