package fr.torralio.android.crosswords.view;

import android.graphics.Paint;

import app.grid.Board;

/**
 * <p>
 * base class for all grid with selectable words
 * </p>
 */
public abstract class SelectionGrid extends BaseGridRenderer {
	// fill paint used as word selection background
	protected Paint fillPaint = new Paint();


	public SelectionGrid(GridView view) {
		super(view);
		fillPaint.setStyle(Paint.Style.FILL);
		fillPaint.setAntiAlias(false);
	}

	/**
	 * Choosing a cell whose answer is WALL clears the selection with -1, -1.
	 */
	@Override
	protected void onCellSelected(int row, int col, boolean across) {
		// Deselect when a black cell (WALL) is selected
		if (grid.getAnswer(row, col) == Board.WALL) {
			setSelection(-1, -1, true);
		} else {
			setSelection(row, col, true);
		}
	}

	@Override
	protected void onEscape() {
		setSelection(-1, -1, true);
	}

	@Override
	public void updateLayout() {
		super.updateLayout();
		fillPaint.setColor(colors.selectionColor);
	}

}
