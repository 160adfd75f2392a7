/*
 * Stores an ArrowWordGrid's arrow clues sparsely: a short count, then for each non-null entry its
 * short index, word and clue as UTF strings, and a flags byte. The count is only known after the
 * loop, so write reserves two bytes for it and patches them afterwards. Read allocates one slot
 * per grid cell and fills only the indexes listed.
 */
package app.grid.codec;

import app.grid.ArrowWordGrid;
import app.grid.Board;
import app.grid.GridDescription;
import app.grid.GridFile;
import app.grid.WordClue;
import app.io.XorRandomAccessFile;

import fr.torralio.android.common.StringUtils;

import java.io.IOException;

/**
 * Codec for {@link ArrowWordGrid}
 * 
 * @see GridCodec
 */
public class TextCellCodec extends GridCodec {

	private void writeCells(XorRandomAccessFile raf, WordClue[] arrows) throws IOException {
		// The position of the reserved count is remembered so the loop can seek back to it once
		// every entry has been written.
		final int start = (int) raf.getFilePointer();
		int count = 0;
		// Placeholder
		raf.writeShort(0);

		if (arrows != null) {
			for (int i = 0; i < arrows.length; i++) {
				if (arrows[i] != null) {
					// skip null entries
					++count;
					raf.writeShort(i);
					// Null words or clues are stored as empty strings, so they read back as empty,
					// not null.
					raf.writeUTF(StringUtils.nullToEmpty(arrows[i].getRawWord()));
					raf.writeUTF(StringUtils.nullToEmpty(arrows[i].getRawClue()));
					raf.writeByte(arrows[i].getFlags());
				}
			}
			// Write count
			int end = (int) raf.getFilePointer();
			// Patches the real count over the placeholder, then returns to the end so later data
			// follows the entries. When arrows is null the placeholder stays at 0, which reads
			// back as an empty list.
			raf.seek(start);
			raf.writeShort(count);
			raf.seek(end);
		}

	}

	@Override
	public Board read(XorRandomAccessFile raf, GridFile file, GridDescription desc, int entryIndex, int[] solution, int[] cells)
			throws IOException {
		// Slots whose index never appears in the data stay null.
		WordClue[] arrows = new WordClue[desc.getArea()];

		readCells(raf, arrows);
		return new ArrowWordGrid(file, desc, entryIndex, solution, cells, arrows);
	}

	@Override
	public byte getTypeId() {
		return 1;
	}

	@Override
	public void write(XorRandomAccessFile raf, Board target) throws IOException {
		final ArrowWordGrid source = (ArrowWordGrid) target;
		writeCells(raf, source.getArrows());
	}

	private void readCells(XorRandomAccessFile raf, WordClue[] arrows) throws IOException {
		final int count = raf.readShort();
		for (int i = 0; i < count; i++) {
			final short index = raf.readShort();
			// Rejects indexes outside the grid; for example, index 81 in a 9x9 grid with area 81
			// throws.
			if (index < 0 || index >= arrows.length) {
				throw new IOException("Unexpected index!");
			}
			// Java evaluates arguments from left to right, so the word, clue and flags are read in
			// the same order writeCells wrote them.
			arrows[index] = new WordClue(raf.readUTF(), raf.readUTF(), raf.readByte());
		}
	}

}
