package app.grid;

import fr.torralio.android.common.MathUtils;

/**
 * Specific {@link Board} subclass, with line 'completion' features.
 * 
 * Overrides default grid hint to "guarantee" correct, if yet undecided, results are returned
 * If no line cell is left, defaults to super.revealHint()
 */
public abstract class ConstrainedGrid extends Board {

	public ConstrainedGrid(GridFile file, GridDescription description, int entryIndex, int[] solution, int[] cells) {
		super(file, description, entryIndex, solution, cells);
		
	}

	/**
	 * Constrained implementation is smarter, providing that at least one cell is left to solve in a line.
	 * If cells are decided yet incorrect, they are "replaced" by correct ones
	 */
	@Override
	public void revealHint(int row, int col, boolean horizontal) {
		// The cursor covers the contiguous non-wall run that contains (row, col); it has length
		// zero when the position is out of bounds.
		LineCursor cursor = lineCursor(row, col, horizontal);
		if (cursor.length() > 0) {
			// Count out cells
			int mismatchCount = 0;
			// First pass: counts the cells whose current value differs from the solution.
			while (cursor.hasNext()) {
				final int at = cursor.nextIndex();
				if (solution[at] != WALL && solution[at] != cells[at]) {
					mismatchCount++;
				}
			}

			if (mismatchCount > 0) {
				// Apply untill caught up
				int target = MathUtils.nextRandomInRange(0, mismatchCount - 1);
				// The counting pass used up the cursor, so it has to be rewound before the second
				// walk.
				cursor.reset();
				int mismatchIndex = 0;
				while (cursor.hasNext()) {
					final int at = cursor.nextIndex();
					if (solution[at] != WALL && solution[at] != cells[at]) {
						// Walks the same mismatched cells in the same order and solves the one
						// whose position among them equals target.
						if (mismatchIndex == target) {
							solveCell(at);
							// Done
							return;
						} else {
							mismatchIndex++;
						}
					}
				}
			}
		}
		// Reached when the run is empty or already matches the solution.
		super.revealHint(row, col, horizontal);
	}

	/**
	 * Build a line iterator on active (non-wall) cells
	 * @param row >= 0
	 * @param col >= 0
	 * @param horizontal If <code>true</code>, line will be horizontal
	 * @return Boundaries are liberally clamped, thus if you are out of bounds, line length will be zero
	 */
	public LineCursor lineCursor(int row, int col, boolean horizontal) {
		return new LineCursor(this, row, col, horizontal);
	}

	/**
	 * Fill (save) line with calculated solution
	 * @param row
	 * @param col
	 * @param horizontal
	 */
	public final void clearLine(int row, int col, boolean horizontal) {
		// Solves every cell in the run, including cells that are already correct.
		LineCursor cursor = lineCursor(row, col, horizontal);
		if (cursor.length() > 0) {
			while (cursor.hasNext()) {
				int cellIndex = cursor.nextIndex();
				solveCell(cellIndex);
			}
		}
	}

	/**
	 * Iterates on a line's <b>active</b> (non-wall) cells.
	 * @see ConstrainedGrid#lineCursor(int, int, boolean)
	 */
	public final static class LineCursor {

		private final boolean horizontal;
		private final ConstrainedGrid owner;
		private int start, end, pos;
		private final int fixed;

		public LineCursor(ConstrainedGrid source, int row, int col, boolean lineDirection) {
			owner = source;
			horizontal = lineDirection;
			int h = source.getHeight();
			// Out-of-range coordinates skip the scan and fall through to an empty cursor.
			if (row >= 0 && col >= 0 && row < h && col < source.width) {
				if (lineDirection) {
					// Given row (height), active cells
					// Note that row is constant
					fixed = row;
					//	Find start (left)
					start = col;
					// Grows the run in both directions until a wall in the answer grid or the grid
					// edge; the starting cell itself is not checked.
					end = start;
					while (start > 0) {
						if (source.getAnswer(row, start - 1) == WALL) {
							break;
						} else {
							--start;
						}
					}
					// End (right)
					while (end < source.width - 1) {
						if (source.getAnswer(row, end + 1) == WALL) {
							break;
						} else {
							++end;
						}
					}
				} else {
					// Given column (width)
					fixed = col;
					// Find start (up)
					start = row;
					end = start;
					while (start > 0) {
						if (source.getAnswer(start - 1, col) == WALL) {
							break;
						} else {
							--start;
						}
					}
					// End (down)
					while (end < h - 1) {
						if (source.getAnswer(end + 1, col) == WALL) {
							break;
						} else {
							++end;
						}
					}
				}
			} else {
				// Default to null zone
				start = 0;
				// With start 0 and end -1, length() is 0 and hasNext() is false.
				end = -1;
				fixed = 0;
			}
			pos = start;
		}

		/**
		 * Answer formatted line
		 * 
		 * @param asSolution
		 * @return A non-null String
		 */
		public final String format(boolean asSolution) {
			StringBuilder sb = new StringBuilder(length());
			// The position is saved and restored, so formatting in the middle of an iteration
			// doesn't disturb it.
			int backupPos = pos;
			pos = start;
			if (asSolution) {
				while (hasNext()) {
					sb.appendCodePoint(nextSolution());
				}
			} else {
				while (hasNext()) {
					sb.appendCodePoint(nextCell());
				}
			}
			pos = backupPos;
			return sb.toString();
		}

		/**
		 * Answer active cells end. May return -1 (invalid range)
		 */
		public final int getEnd() {
			return end; 
		}
		
		/**
		 * Answers the last cell's column
		 */
		public final int getLastColumn() {
			return horizontal ? end : fixed;
		}
		
		/**
		 * Answers the last cell's row
		 */
		public final int getLastRow() {
			return horizontal ? fixed : end;
		}
		
		/**
		 * True if we can call nextXValue
		 * 
		 * @see #nextSolution()
		 * @see #nextIndex()
		 * @see #nextCell()
		 */
		public final boolean hasNext() {
			return pos <= end;
		}

		/**
		 * True if this cursor spawned a horizontal line
		 */
		public final boolean isHorizontal() {
			return horizontal;
		}

		/**
		 * True if start and end bounds are valid 
		 */
		public final boolean isValid() {
			// A run built from valid coordinates always has end >= start >= 0, so -1 only comes
			// from the out-of-bounds case.
			return end != -1;
		}

		/**
		 * Active cells (line length)
		 * 
		 * @return
		 */
		public final int length() {
			return end - start + 1;
		}

		/**
		 * Advances the cursor; call only while {@link #hasNext()} is true
		 * 
		 * @return Next cell index, from {@link Board#cells}
		 */
		public final int nextIndex() {
			// There is no bounds check; calling this past end returns an index outside the run.
			return cellAt(pos++);
		}

		public final int nextSolution() {
			return owner.getSolutionAt(nextIndex());
		}

		/**
		 * @return See {@link #format(boolean)}
		 * @see Board#getCell(int)
		 */
		public final int nextCell() {
			return owner.getCell(nextIndex());
		}

		/**
		 * Iterate again
		 */
		public final void reset() {
			pos = start;
		}

		/**
		 * Answer active cells start. May be greater than {@link #getEnd()}
		 */
		public final int getStart() {
			return start;
		}

		private int cellAt(int at) {
			// fixed is the row for a horizontal run and the column for a vertical one.
			return horizontal ? owner.indexOf(fixed, at) : owner.indexOf(at, fixed);
		}
	}

}
