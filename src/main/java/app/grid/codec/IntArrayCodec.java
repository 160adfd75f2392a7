package app.grid.codec;

import app.grid.Board;
import app.grid.ClueGrid;
import app.io.XorRandomAccessFile;

import java.io.IOException;

/**
 * Simple integer array codec, assumed to be header list (1D) for all grids sharing
 * this codec.
 * 
 * To be used for {@link ClueGrid} subclasses.
 */
public abstract class IntArrayCodec extends GridCodec {


	/**
	 * Writes (short) count, then count * int32
	 */
	@Override
	public void write(XorRandomAccessFile raf, Board grid) throws IOException {
		final int[] clues = ((ClueGrid) grid).getClues();
		// Layout: a short count followed by that many int32 values; readIntArray reads the same
		// layout back.
		raf.writeShort(clues.length);
		raf.writeInts(clues);
	}

	/**
	 * Read (short) count, then that amount as int32 key words
	 * @param raf A {@link ClueGrid} source
	 * @return The header keys. Never null
	 * @throws IOException
	 */
	protected static int[] readIntArray(XorRandomAccessFile raf) throws IOException {
		// Reads the short count and allocates the array before filling it, mirroring write().
		int[] result = new int[raf.readShort()];
		raf.readInts(result);
		return result;
	}


}
