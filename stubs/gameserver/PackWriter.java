// Part of the stand-in game server (stubs/): writes the grid pack files (cw_<id>.cgs) it serves,
// in the format app.grid.GridFile and the codecs of app.grid.codec read, from a small text file
// (see packs/*.txt).
package gameserver;

import app.grid.KeyboardLayout;
import app.grid.codec.GridCodecs;
import app.io.XorRandomAccessFile;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

/**
 * A pack read from its text description. Pack lines: <code>type</code> (1 arrow words, 2
 * crossword, 3 sudoku, 4 plain grid), <code>name</code>, <code>author</code>, <code>short</code>
 * (short author), <code>keyboard</code> (layout name), <code>slots</code> (backup slots per grid),
 * <code>about</code>, <code>ads</code> (ad type, 1 when absent: ads shown), <code>banner</code> (banner ad unit). Then for each grid <code>grid &lt;level&gt; &lt;evaluation&gt; &lt;name&gt;</code>
 * and its lines: <code>row</code> (the solution, '#' for a block), <code>given</code> (types 3 and
 * 4: any character but '.' shows the cell as given), <code>clue &lt;row&gt; &lt;col&gt;
 * &lt;arrows&gt; &lt;word&gt;[|&lt;second part&gt;]</code> (type 1, on a block cell; arrows R, RD,
 * D, DR, LD, UR joined with '+'), <code>across</code> and <code>down</code> (type 2, one line
 * per row / column in order, clues of its words split by '|').
 */
public final class PackWriter {
	private static final List<String> ARROWS = Arrays.asList("R", "RD", "D", "DR", "LD", "UR");

	final Map<String, String> fields = new HashMap<>();
	final List<Map<String, List<String>>> grids = new ArrayList<>();

	public static PackWriter read(File text) throws IOException {
		final PackWriter pack = new PackWriter();
		Map<String, List<String>> grid = null;
		for (final String line : Files.readAllLines(text.toPath(), StandardCharsets.UTF_8)) {
			if (line.trim().isEmpty() || line.startsWith("#")) {
				continue;
			}
			final String[] kv = line.split(" ", 2);
			final String value = kv.length > 1 ? kv[1].trim() : "";
			if (kv[0].equals("grid")) {
				pack.grids.add(grid = new HashMap<>());
				grid.put("grid", Arrays.asList(value.split(" ", 3)));
			} else if (grid != null) {
				grid.computeIfAbsent(kv[0], k -> new ArrayList<>()).add(value);
			} else {
				pack.fields.put(kv[0], value);
			}
		}
		return pack;
	}

	/** Sets a pack line, as if the text file had it. */
	public PackWriter set(String field, String value) {
		fields.put(field, value);
		return this;
	}

	public byte getType() {
		return Byte.parseByte(fields.get("type"));
	}

	public String getName() {
		return fields.get("name");
	}

	public int getGridCount() {
		return grids.size();
	}

	private static List<String> lines(Map<String, List<String>> grid, String key) {
		return grid.getOrDefault(key, Collections.<String>emptyList());
	}

	/**
	 * Writes the pack as cw_&lt;id&gt;.cgs would hold it.
	 *
	 * @param out Target file (replaced).
	 * @param id Pack (product) number.
	 * @param sequence Pack version, compared with the catalogue's.
	 * @param key Pack key: 0 for a free pack; for a priced one, the key the app sets once bought.
	 */
	public void write(File out, int id, int sequence, int key) throws IOException {
		final byte type = getType();
		final int slots = Integer.parseInt(fields.getOrDefault("slots", "0"));
		final byte[] seed = new byte[4];
		new Random(id).nextBytes(seed);
		out.delete();
		final XorRandomAccessFile raf = new XorRandomAccessFile(out, "rw");
		try {
			// Header: marker, format 4, the version byte the reader checks, and the seed bytes as the
			// format stores them.
			raf.setSecondKey((byte) key);
			raf.writeInt(0x7D40646C);
			raf.writeByte(4);
			raf.writeByte(2);
			raf.writeByte(seed[0] ^ 0x1C);
			raf.writeByte(seed[1] ^ 0x0F);
			raf.writeByte(seed[2] ^ 0x17);
			raf.writeByte(seed[3] ^ 0x2A);
			raf.setFirstKey(seed[0]);
			raf.writeShort(0);
			raf.writeByte(slots);
			pad(raf, 47);
			raf.writeShort(grids.size());
			raf.writeByte(type);
			raf.writeByte(Byte.parseByte(fields.getOrDefault("ads", "1")));
			raf.writeByte(KeyboardLayout.findByName(fields.get("keyboard")).getCode());
			raf.writeInt(id);
			raf.writeInt(sequence);
			pad(raf, 32);
			raf.setFirstKey((byte) 0);
			raf.setSecondKey((byte) 0);
			raf.writeUTF(fields.get("author"));
			raf.writeUTF(fields.getOrDefault("short", ""));
			raf.writeUTF(getName());
			raf.setFirstKey(seed[0]);
			raf.setSecondKey((byte) key);
			// Grid entries; the positions of their cells blocks are filled in once written.
			final long[] blockSlots = new long[grids.size()];
			for (int i = 0; i < grids.size(); i++) {
				final Map<String, List<String>> g = grids.get(i);
				final List<String> rows = lines(g, "row");
				raf.writeUTF(g.get("grid").get(2));
				raf.writeLong(id * 1000L + i + 1);
				raf.writeByte(rows.size());
				raf.writeByte(rows.get(0).length());
				raf.writeByte(Integer.parseInt(g.get("grid").get(1)));
				raf.writeByte(Integer.parseInt(g.get("grid").get(0)));
				// Progress: percent, solved, filled count, start and change times (-1: none), time.
				raf.writeShort(0);
				raf.writeBoolean(false);
				raf.writeInt(0);
				raf.writeLong(-1);
				raf.writeLong(-1);
				raf.writeInt(0);
				pad(raf, 48);
				blockSlots[i] = raf.getFilePointer();
				raf.writeLong(0);
			}
			raf.writeUTF(fields.getOrDefault("about", ""));
			raf.writeUTF(fields.getOrDefault("banner", ""));
			raf.writeUTF("");
			raf.writeByte(50);
			for (int i = 0; i < grids.size(); i++) {
				writeGrid(raf, grids.get(i), type, slots, seed, key, blockSlots[i]);
			}
		} finally {
			raf.close();
		}
	}

	/** Writes a grid's cells blocks and codec data, and their positions into its entry. */
	private static void writeGrid(XorRandomAccessFile raf, Map<String, List<String>> g, byte type, int slots,
			byte[] seed, int key, long blockSlot) throws IOException {
		final List<String> rows = lines(g, "row");
		final List<String> given = lines(g, "given");
		final int cols = rows.get(0).length();
		final int[] solution = new int[rows.size() * cols];
		final int[] cells = new int[solution.length];
		final int[] clues = new int[solution.length];
		int blocks = 0;
		for (int i = 0; i < solution.length; i++) {
			solution[i] = rows.get(i / cols).charAt(i % cols);
			if (i / cols < given.size() && given.get(i / cols).charAt(i % cols) != '.') {
				clues[blocks] = solution[i];
				solution[i] = '#';
			}
			cells[i] = solution[i] == '#' ? '#' : ' ';
			if (solution[i] == '#') {
				blocks++;
			}
		}
		final long at = raf.getFilePointer();
		raf.setFirstKey(seed[0]);
		raf.setSecondKey((byte) key);
		raf.seek(blockSlot);
		raf.writeInt((int) at);
		// The current cells follow the solution and the backup slots (blank cells).
		raf.writeInt((int) at + solution.length * 4 * (1 + slots));
		raf.seek(at);
		raf.setSecondKey((byte) 0);
		raf.setFirstKey(seed[1]);
		raf.writeInts(solution);
		raf.setFirstKey(seed[2]);
		raf.writeRepeatedInt(solution.length * slots, ' ');
		raf.writeInts(cells);
		if (GridCodecs.forType(type).isDefault()) {
			raf.setFirstKey(seed[3]);
		}
		if (type == 1) {
			final Map<Integer, String[]> arrows = new HashMap<>();
			for (final String clue : lines(g, "clue")) {
				final String[] c = clue.split(" ", 4);
				arrows.put(Integer.parseInt(c[0]) * cols + Integer.parseInt(c[1]), c);
			}
			raf.writeShort(blocks);
			for (int i = 0; i < solution.length; i++) {
				if (solution[i] == '#') {
					final String[] c = arrows.containsKey(i) ? arrows.get(i) : new String[] { "", "", "", "" };
					final String[] text = (c[3] + "|").split("\\|", -1);
					int flags = 0;
					for (final String arrow : c[2].split("\\+")) {
						flags |= arrow.isEmpty() ? 0 : 1 << ARROWS.indexOf(arrow);
					}
					raf.writeShort(i);
					raf.writeUTF(text[0]);
					raf.writeUTF(text[1]);
					raf.writeByte(flags);
				}
			}
		} else if (type == 2) {
			writeClueLists(raf, lines(g, "across"), rows.size());
			writeClueLists(raf, lines(g, "down"), cols);
		} else {
			raf.writeShort(blocks);
			raf.writeInts(clues, 0, blocks);
		}
	}

	private static void writeClueLists(XorRandomAccessFile raf, List<String> lines, int count) throws IOException {
		raf.writeShort(count);
		for (int i = 0; i < count; i++) {
			final String line = i < lines.size() ? lines.get(i) : "";
			final String[] clues = line.isEmpty() ? new String[0] : line.split("\\s*\\|\\s*");
			raf.writeShort(clues.length);
			for (final String clue : clues) {
				raf.writeUTF(clue);
			}
		}
	}

	private static void pad(XorRandomAccessFile raf, int count) throws IOException {
		for (int i = 0; i < count; i++) {
			raf.writeByte(0);
		}
	}
}
