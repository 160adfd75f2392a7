package app.grid;

/**
 * Defines a 3x3 squares 9-symbols candidate mask grid with the following
 * characterisics : <li>Cell range: '1' to '9' inclusive</li> <li>Square size:
 * 3x3</li> <li>Grid size: 9x9</li>
 */
public class SudokuGrid extends BitmaskGrid {

	public SudokuGrid(final GridFile file, final GridDescription description, final int entryIndex, final int[] solution, final int[] cells,
			final int[] clues) {
		// With symbols '1'..'9' the base constructor forces a 9x9 grid, split into 3x3 blocks.
		super(file, description, entryIndex, solution, cells, clues, '1', '9', (byte) 3);
	}

}
