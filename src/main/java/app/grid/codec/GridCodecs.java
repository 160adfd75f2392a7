package app.grid.codec;

import java.io.IOException;

/**
 * Contains all supported codec types.
 * Each resolves to a {@link Board} subclass.
 */
public final class GridCodecs {
	/**
	 * Order matters: forType maps a type id to codecs[id - 1], so each codec must sit at position
	 * getTypeId() - 1.
	 */
	private final static GridCodec[] codecs = { new TextCellCodec(), new StringGridCodec(), new SudokuCodec(), new PlainCodec() };

	static {
		for (int i = 1; i < codecs.length - 1; i++) {
			if (codecs[i - 1].getTypeId() != i) {
				throw new AssertionError();
			}
		}
	}

	/**
	 * 
	 * @param typeId Saved type Id
	 * @return Codec with the same type Id
	 * @throws IOException If grid type is unknown in this version of the program
	 */
	public static GridCodec forType(final byte typeId) throws IOException {
		// Accepts only ids 1..codecs.length; 0, negative or larger ids raise IOException.
		if (typeId >= 1 && typeId <= codecs.length) {
			return codecs[typeId - 1].resolve();
		} else {
			throw new IOException("Unsupported grid type (FS" + typeId + ")");
		}
	}
	
}
