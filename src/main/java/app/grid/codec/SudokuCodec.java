/*
 * Rebuilds a SudokuGrid from cached data by reading the int array that the inherited IntArrayCodec
 * write stored. Type id 3 resolves to this codec because GridCodecs looks it up at index id minus
 * one.
 */
package app.grid.codec;

import app.grid.Board;
import app.grid.GridDescription;
import app.grid.GridFile;
import app.grid.SudokuGrid;
import app.io.XorRandomAccessFile;

import java.io.IOException;

/**
 * Codec for {@link SudokuGrid}
 */
public class SudokuCodec extends IntArrayCodec {

	@Override
	public Board read(XorRandomAccessFile raf, GridFile file, GridDescription description, int entryIndex, int[] solution, int[] cells)
			throws IOException {
		// The int array read here becomes the grid's clues.
		return new SudokuGrid(file, description, entryIndex, solution, cells, readIntArray(raf));
	}

	
	/**
	 * This is the only codec shown that overrides the base default.
	 */
	@Override
	public boolean isDefault() {
		return false;
	}
	
	
	@Override
	public byte getTypeId() {
		return 3;
	}
	
}
