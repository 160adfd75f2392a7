/*
 * A ClueGrid that adds nothing of its own; the constructor passes every argument straight through.
 */
package app.grid;

/**
 * Defines a non-bitmask grid.
 */
public class PlainGrid extends ClueGrid {

	public PlainGrid(GridFile file, GridDescription description, int entryIndex, int[] solution, int[] cells,
			int[] clues) {
		super(file, description, entryIndex, solution, cells, clues);
	}

	
}
