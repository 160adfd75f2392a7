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
	public Board read(XorRandomAccessFile raf, GridFile file, GridDescription attribs, int crc, int[] cells, int[] solution)
			throws IOException {
		// The int array read here becomes the PlainGrid's symbols.
		return new PlainGrid(file, attribs, crc, cells, solution, readIntArray(raf));
	}

	@Override
	public byte getTypeId() {
		// Must match the fourth slot in GridCodecs.
		return 4;
	}

}
