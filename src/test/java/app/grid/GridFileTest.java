/*
 * Round-trips grid pack files through GridFile. Each test writes a pack from a text description
 * into a temporary folder with PackWriter and reopens it through GridFile with a key. It then
 * checks what the boards load, save and reload, and which files are refused. The key given to
 * write and to open must match, as the last test shows.
 */
package app.grid;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import gameserver.PackWriter;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class GridFileTest {
	@Rule
	public TemporaryFolder dir = new TemporaryFolder();

	/** Writes a stand-in server pack (pack number 7, version 3) into the temp dir. */
	private File write(String name, int key) throws IOException {
		final File f = new File(dir.getRoot(), name + ".cgs");
		// The pack is written as number 7, sequence 3 and encoded with key; getSequence later
		// reads the 3 back.
		PackWriter.read(new File("stubs/gameserver/packs/" + name + ".txt")).write(f, 7, 3, key);
		return f;
	}

	private static GridFile open(File f, int key) throws IOException {
		final GridFile gf = new GridFile(f.getPath());
		// The key is set before readHeader, because the header is the first thing decoded;
		// headerOnly below reads with false and no key.
		gf.setKey(key);
		gf.readHeader(true);
		return gf;
	}

	@Test
	public void packOfEachGridTypeLoadsIntoBoardsWithCellsAndClues() throws IOException {
		final GridFile arrows = open(write("arrowwords", 0), 0);
		assertEquals(1, arrows.getGridType());
		assertEquals(2, arrows.getEntryCount());
		assertEquals("Arrow words, first steps", arrows.getGridSetName());
		assertEquals(3, arrows.getSequence());
		assertTrue(arrows.isLoaded());
		// Entries are fetched by index, and the cast fails if the pack's grid type builds another
		// Board subclass.
		final ArrowWordGrid a = (ArrowWordGrid) arrows.getEntryCache(1);
		assertEquals("Farm yard", a.getDescription().getName());
		assertEquals('R', a.getAnswer(2, 2));
		assertEquals(' ', a.getCellAt(2, 2));
		assertEquals('#', a.getCellAt(0, 3));
		// getClue takes a cell and a direction flag, so one cell can answer with two different
		// clues.
		assertEquals("Iron source", a.getClue(2, 3, true));
		assertEquals("Receive", a.getClue(1, 3, false));

		final CrossWordGrid c = (CrossWordGrid) open(write("crosswords", 0), 0).getEntryCache(1);
		assertEquals('#', c.getCellAt(1, 1));
		assertEquals("Small round mark", c.getClue(2, 0, true));
		assertEquals("Ready, ___, go", c.getClue(1, 2, false));

		final GridFile sudokus = open(write("sudoku", 0), 0);
		final SudokuGrid s = (SudokuGrid) sudokus.getEntryCache(0);
		assertEquals(3, sudokus.getBlockCount());
		assertEquals('#', s.getCellAt(0, 0));
		assertEquals(' ', s.getCellAt(0, 2));
		assertEquals('3', s.getAnswer(0, 2));
		// Only the first six clue values are compared, since getClues may hold more.
		assertArrayEquals(new int[] { '1', '2', '4', '6', '7', '9' }, Arrays.copyOf(s.getClues(), 6));

		final PlainGrid p = (PlainGrid) open(write("binary", 0), 0).getEntryCache(0);
		assertEquals(4, p.getWidth());
		assertEquals('1', p.getAnswer(0, 2));
		assertArrayEquals(new int[] { '0', '0', '1', '0' }, p.getClues());
	}

	@Test
	public void enteredCellIsSavedAndCompletedGridReportsSolved() throws IOException {
		final File f = write("crosswords", 0);
		final Board b = open(f, 0).getEntryCache(0);
		b.setCellAt(1, 1, 'R');
		// A single entered cell leaves the grid unsolved.
		assertFalse(b.checkSolved());
		b.saveProgress();

		final GridFile again = open(f, 0);
		final Board b2 = again.getEntryCache(0);
		assertEquals('R', b2.getCellAt(1, 1));
		// The percent saved with the progress is read back from the description after reopening.
		assertEquals(11, b2.getDescription().getPercent());
		// Copies every cell's solution into the board to reach the solved state.
		for (int i = 0; i < b2.getSize(); i++) {
			b2.setCell(i, b2.getSolutionAt(i));
		}
		assertTrue(b2.checkSolved());
		b2.saveProgress();
		// A full save (as after a pack update) keeps cells, clues and the solved state.
		again.saveAs(f.getPath(), true);

		final GridFile third = open(f, 0);
		// After the solved save and the full save, the file reports a progress of 1 and grid 0 as
		// solved.
		assertEquals(1, third.getProgress());
		assertTrue(third.getDescriptor(0).isSolved());
		final CrossWordGrid c = (CrossWordGrid) third.getEntryCache(0);
		assertEquals('N', c.getCellAt(2, 2));
		assertEquals("Two fives", c.getClue(2, 0, true));
	}

	@Test
	public void saveKeepsTheGridsWhoseCellsWereNotLoaded() throws IOException {
		final File f = write("crosswords", 0);
		final GridFile gf = open(f, 0);
		gf.getEntryCache(0).setCellAt(1, 1, 'R');
		// save writes grid 0's entered cell back, while grid 1's clues, whose cells were never
		// loaded, survive.
		gf.save();
		final GridFile again = open(f, 0);
		assertEquals('R', again.getEntryCache(0).getCellAt(1, 1));
		assertEquals("Small round mark", ((CrossWordGrid) again.getEntryCache(1)).getClue(2, 0, true));
		// A file opened with only its header and no key still saves without dropping either entry.
		final GridFile headerOnly = new GridFile(f.getPath());
		headerOnly.readHeader(false);
		headerOnly.save();
		assertEquals(2, open(f, 0).getEntryCount());
	}

	@Test
	public void backupSlotWrittenIsReadBack() throws IOException {
		// Slot 2 keeps '0' and slot 0 keeps '1'. Slot 1, never written here, reads back the blank
		// cell, and blocks stay '#' in every slot.
		final Board b = open(write("binary", 0), 0).getEntryCache(1);
		b.setCellAt(0, 1, '0');
		b.saveCells(2);
		b.setCellAt(0, 1, '1');
		b.saveCells(0);
		b.load(2);
		assertEquals('0', b.getCellAt(0, 1));
		assertEquals('#', b.getCellAt(0, 0));
		b.load(1);
		assertEquals(' ', b.getCellAt(0, 1));
		b.load(0);
		assertEquals('1', b.getCellAt(0, 1));
	}

	@Test
	public void badMagicAndPricedPackWithoutItsKeyAreRefused() throws IOException {
		// A pack written with a nonzero key opens with that key, and opening it with 0 throws
		// IOException.
		final File priced = write("sudoku", 0x5A);
		assertEquals(2, open(priced, 0x5A).getEntryCount());
		try {
			open(priced, 0);
			fail("read without the pack key");
		} catch (IOException expected) {
		}
		final File bad = write("binary", 0);
		// Overwriting the first byte breaks the magic number, so open must throw.
		try (RandomAccessFile raf = new RandomAccessFile(bad, "rw")) {
			raf.write(0x7E);
		}
		try {
			open(bad, 0);
			fail("bad magic number");
		} catch (IOException expected) {
		}
	}
}
