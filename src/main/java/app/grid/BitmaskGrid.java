package app.grid;

/**
 * The cell array holds either a plain code point or a candidate mask: bit 31 (MASK_FLAG) flags a
 * mask, and bits 0..30 mark symbols counted from minDigit.
 */
public abstract class BitmaskGrid extends ClueGrid {
	/**
	 * Sign bit, so a mask cell is always a negative int and can never be mistaken for a plain code
	 * point.
	 */
	static final int MASK_FLAG = 0x80000000;
	final int minDigit;
	final int maxDigit;
	final byte blockSize;

	public BitmaskGrid(GridFile file, GridDescription description, int entryIndex, int[] solution, int[] cells, int[] clues,
					   final char minChar, final char maxChar, final byte blockSize) {
		super(file, description, entryIndex, solution, cells, clues);
		minDigit = (byte) minChar;
		maxDigit = (byte) maxChar;
		this.blockSize = blockSize;

		// Symbol count
		if (maxDigit - minDigit >= 31) {
			// Bit 31 is taken by MASK_FLAG, so only bits 0..30 can hold symbols, which caps the range
			// at 31 symbols.
			throw new IllegalArgumentException("31-doku max");
		}

		// Columns + rows symbol count matches ?
		if ((width != maxDigit - minDigit + 1) || (width != getHeight())) {
			// The grid must be square, with one row and one column per symbol; '1'..'9' gives 9
			// symbols and so needs 9x9.
			throw new IllegalArgumentException("Column/row/symbol count mismtach");
		}


	}

	/**
	 * Flip candidate state
	 *
	 * @param row
	 * @param col
	 * @param symbol
	 */
	public final void toggleAt(final int row, final int col, final int symbol) {
		toggleCandidate(indexOf(row, col), symbol);
	}


	public final void fillAt(final int row, final int col) {
		fillCandidates(indexOf(row, col));
	}

	/**
	 * True if both cells fall in the same square
	 *
	 * @param row1
	 * @param col1
	 * @param row2
	 * @param col2
	 * @return
	 */
	public final boolean sameBlock(final int row1, final int col1, final int row2, final int col2) {
		// Integer division gives the block index; with blockSize 3, rows 3..5 all fall in block
		// row 1.
		return (row1 / blockSize) == (row2 / blockSize)
				&& (col1 / blockSize) == (col2 / blockSize);
	}

	/**
	 * Add possible symbol to cell. No-op on wall cells.
	 *
	 * @param cellIndex
	 * @param symbol
	 */
	public void addCandidate(final int cellIndex, final int symbol) {
		int entry = cells[cellIndex];
		if (entry == WALL) {
			return;
		}
		// A blank cell becomes an empty mask. A plain symbol becomes a mask that keeps that symbol
		// as a candidate before the new one is added.
		if (!isMask(entry)) {
			if (entry == ' ') {
				entry = MASK_FLAG;
			} else {
				entry = MASK_FLAG | bitFor(entry);
			}
		}
		entry |= bitFor(symbol);
		cells[cellIndex] = entry;
	}

	public final boolean maskHasValue(final int cellState, final int symbol) {
		// The range check must come first: Java only uses the low 5 bits of a shift count, so an
		// out-of-range symbol would alias onto another bit.
		return isMask(cellState)
				&& (symbol >= minDigit)
				&& (symbol <= maxDigit)
				&& (cellState & 1 << (symbol - minDigit)) != 0;
	}

	public final int bitFor(final int symbol) {
		// There is no range check. With minDigit '1', symbol '3' gives 1 << 2 = 4, and symbol
		// minDigit + 32 wraps back to bit 0.
		return 1 << (symbol - minDigit);
	}

	/**
	 * Remove symbol from cell (has no effect unless the cell holds candidates)
	 *
	 * @param cellIndex
	 * @param symbol
	 */
	public void removeCandidate(final int cellIndex, final int symbol) {
		int entry = cells[cellIndex];
		if (entry != ClueGrid.WALL) {
			// Only mask cells change; plain symbols and walls are left untouched.
			if (isMask(entry)) {
				entry &= ~bitFor(symbol);
				// Once the last candidate is cleared only MASK_FLAG is left, and the cell reverts to
				// blank so it matches a never-marked cell.
				if (entry == MASK_FLAG) {
					entry = ' ';
				}
				cells[cellIndex] = entry;
			}
		}
	}

	public final void toggleCandidate(final int cellIndex, final int symbol) {

			// On a plain-symbol cell hasCandidate is false, so the toggle turns it into a mask
			// holding both the old and the new symbol.
			if (hasCandidate(cellIndex, symbol)) {
				removeCandidate(cellIndex, symbol);
			} else {
				addCandidate(cellIndex, symbol);
			}

	}

	public final int getBlockSize() {
		return blockSize;
	}

	@Override
	public String toString() {
		StringBuffer sb = new StringBuffer();
		sb.append("State:\n");
		sb.append(formatCandidates(cells));
		sb.append("Solution:\n");
		sb.append(Board.formatGrid(solution, width));
		appendClues(sb);
		return sb.toString();
	}

	private String formatCandidates(final int[] grid) {
		// One iterator is reused for every cell; start() resets it for each mask.
		BitIterator symbols = new BitIterator(this);
		StringBuilder sb = new StringBuilder();
		int x = 0;
		for (int i = 0; i < grid.length; i++) {
			if (isMask(grid[i])) {
				symbols.start(grid[i]);
				sb.append('<');
				while (symbols.hasNext()) {
					// A mask prints as its candidates in ascending order, each followed by a
					// space, e.g. "<1 4 >".
					sb.appendCodePoint(symbols.nextSymbol()).append(' ');
				}
				sb.append('>');
			} else {
				sb.appendCodePoint(grid[i]);
			}
			sb.append(' ');
			// A line break follows every width cells.
			if (++x == width) {
				sb.append('\n');
				x = 0;
			}
		}
		return sb.toString();
	}

	public void fillCandidates(final int cellIndex) {
		if (cells[cellIndex] != WALL) {
			// Any plain value in the cell is replaced; with 9 symbols the result is MASK_FLAG |
			// 0x1FF.
			int allBits = MASK_FLAG;
			for (int i = minDigit; i <= maxDigit; i++) {
				allBits |= bitFor(i);
			}

			cells[cellIndex] = allBits;
		}
	}

	public final boolean hasCandidate(final int cellIndex, final int symbol) {
		return maskHasValue(cells[cellIndex], symbol);
	}


	/**
	 * True for any value with the sign bit set, which means the cell holds a candidate mask rather
	 * than a plain symbol.
	 */
	public static boolean isMask(final int cellValue) {
		return ((cellValue & MASK_FLAG) != 0);
	}

	@Override
	public String getClue(final int row, final int col, final boolean horizontal) {
		// No embedded clues
		return null;
	}


	/**
	 * Iterates on bits marked in a bitfield
	 */
	public static class BitIterator {
		BitmaskGrid grid;
		int bitfield;
		byte shift;

		public BitIterator(final BitmaskGrid ref) {
			grid = ref;
			bitfield = 0;
			shift = 0;
		}

		public void start(final int src) {
			// MASK_FLAG is stripped so bit 31 is never reported as a symbol.
			bitfield = src & ~MASK_FLAG;
			shift = 0;
		}

		public int nextSymbol() {
			// The unsigned shift moves zeros in from the left, so the loop ends once every set bit
			// has been read. When no bit is left it returns 0x3F, so check hasNext() first.
			while (bitfield != 0) {
				if ((bitfield & 1) != 0) {
					bitfield >>>= 1;
					// Returns the symbol for the current bit position, e.g. '1' + 2 = '3'.
					return grid.minDigit + shift++;
				} else {
					++shift;
					bitfield >>>= 1;
				}
			}
			// No bit left
			return 0x3F;
		}

		public boolean hasNext() {
			return bitfield != 0;
		}
	}

}
