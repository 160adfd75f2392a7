package app.grid.codec;

import app.grid.Board;
import app.grid.GridDescription;
import app.grid.GridFile;
import app.grid.PlainGrid;
import app.io.XorRandomAccessFile;

import java.io.IOException;

/**
 * Resolves to {@link PlainGrid}
 */
public class PlainCodec extends IntArrayCodec {

	@Override
	public Board read(XorRandomAccessFile raf, GridFile file, GridDescription description, int entryIndex, int[] solution, int[] cells)
			throws IOException {
		// The int array read here becomes the PlainGrid's clues.
		return new PlainGrid(file, description, entryIndex, solution, cells, readIntArray(raf));
	}

	@Override
	public byte getTypeId() {
		// Must match the fourth slot in GridCodecs.
		return 4;
	}

}
