package app.grid;

/**
 * Defines a non-bitmask grid.
 */
public class PlainGrid extends ClueGrid {

	public PlainGrid(GridFile file, GridDescription attribs, int crc, int[] cells, int[] data,
			int[] symbols) {
		// A ClueGrid whose cells hold plain values only, with no candidate masks.
		super(file, attribs, crc, cells, data, symbols);
	}

	
}
