package app.grid.codec;

import app.grid.Board;
import app.grid.GridDescription;
import app.grid.GridFile;
import app.io.XorRandomAccessFile;

import java.io.IOException;

/**
 * Serializes a {@link Board} subclass for disk caching.
 * 
 * The codec field serves to:<li>
 * identify grid data format: {@link GridCodec#getTypeId()} must be unique</li>
 * <li>To actually do the job of instantiating a subclass, from its GridFile source, and a
 * virgin grid definition (see {@link GridDescription})</li>
 * <li>To write a grid's specific data</li>
 */
public abstract class GridCodec {

	/**
	 * @param raf
	 * @param file
	 * @param description
	 * @param entryIndex
	 * @param solution
	 * @param cells
	 * @return Very likely a {@link ClueGrid} subclass
	 * @throws IOException
	 */
	public abstract Board read(XorRandomAccessFile raf, GridFile file, GridDescription description, int entryIndex,
			int[] solution, int[] cells) throws IOException;

	/**
	 * Answer a codec "resolving" the grid type saved.
	 * 
	 * Default returns this instance (no resolution)
	 * 
	 * @return
	 */
	public GridCodec resolve() {
		// GridCodecs.forType() returns this result, so a subclass can hand back a different codec
		// for the saved type.
		return this;
	}

	/**
	 * Internal ID. Must be strictly greater than 0, unique
	 * in {@link GridCodecs}
	 */
	public abstract byte getTypeId();

	/**
	 * Writes the grid specific data
	 * 
	 * @param outputFile
	 * @param grid
	 * @throws IOException
	 */
	public abstract void write(XorRandomAccessFile outputFile, Board grid) throws IOException;


	/**
	 * @return By default, <code>true</code>
	 */
	public boolean isDefault() {
		// Returns true unless a codec overrides it; SudokuCodec returns false.
		return true;
	}

}
