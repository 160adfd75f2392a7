/*
 * Saves and restores a CrossWordGrid's across and down clue lists as two consecutive blocks. Each
 * block is a short list count, then for each list a short string count followed by that many UTF
 * strings. The read path must consume the blocks in the same order the write path emitted them.
 */
package app.grid.codec;

import app.grid.Board;
import app.grid.CrossWordGrid;
import app.grid.GridDescription;
import app.grid.GridFile;
import app.io.XorRandomAccessFile;

import java.io.IOException;

/**
 * Codec for {@link CrossWordGrid} implementing classes :
 * writes each clue list sequentially:
 * <p>
 * [short] list count, then for each list: [short] string count
 * followed by that many UTF strings
 * <p>
 */
public class StringGridCodec extends GridCodec {

	@Override
	public Board read(XorRandomAccessFile raf, GridFile file, GridDescription desc, int entryIndex, int[] solution, int[] cells)
			throws IOException {
		// Across must be read before down because write stores them in that order, back to back,
		// with no marker between them.
		final String[][] across = readStrings(raf);
		final String[][] down = readStrings(raf);
		return new CrossWordGrid(file, desc, entryIndex, solution, cells, across, down);
	}

	@Override
	public byte getTypeId() {
		return 2;
	}

	@Override
	public void write(XorRandomAccessFile raf, Board target) throws IOException {
		final CrossWordGrid source = (CrossWordGrid) target;
		writeStrings(raf, source.getAcross());
		writeStrings(raf, source.getDown());
	}

	private void writeStrings(XorRandomAccessFile raf, String[][] strings) throws IOException {
		// A null outer array is written as a zero count, so it reads back as an empty array rather
		// than null.
		if (strings == null) {
			raf.writeShort(0);
		} else {
			raf.writeShort(strings.length);
			for (int i = 0; i < strings.length; i++) {
				// A null inner list is written as count 0 and comes back as an empty String array.
				final int n = strings[i] == null ? 0 : strings[i].length;
				raf.writeShort(n);
				for (int j = 0; j < n; j++) {
					raf.writeUTF(strings[i][j]);
				}
			}
		}
	}

	private String[][] readStrings(XorRandomAccessFile raf) throws IOException {
		// Counts are read as signed shorts, so a negative value makes the array allocation throw
		// NegativeArraySizeException.
		final short h = raf.readShort();
		final String[][] result = new String[h][];
		for (int i = 0; i < h; i++) {
			final short w = raf.readShort();
			result[i] = new String[w];
			for (int j = 0; j < w; j++) {
				result[i][j] = raf.readUTF();
			}
		}
		return result;
	}

}
