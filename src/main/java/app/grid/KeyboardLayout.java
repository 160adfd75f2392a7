package app.grid;

/**
 * The layout code is what GridFile stores as a single unsigned byte. Unknown codes resolve to
 * null.
 */
public class KeyboardLayout
{
	/**
	 * Rows differ in length between layouts, so callers must use each row's own length.
	 */
	private static KeyboardLayout[] layouts = new KeyboardLayout[] { new KeyboardLayout(1, "AZERTY",
			new int[][] { new int[] { 65, 90, 69, 82, 84, 89, 85, 73, 79, 80 },
					new int[] { 81, 83, 68, 70, 71, 72, 74, 75, 76, 77 },
					new int[] { 8635, 32, 87, 88, 67, 86, 66, 78, 8592, 8633 } }),
			new KeyboardLayout(2, "QWERTY", new int[][] { new int[] { 81, 87, 69, 82, 84, 89, 85, 73, 79, 80 },
					new int[] { 65, 83, 68, 70, 71, 72, 74, 75, 76 }, new int[] { 8635, 32, 90, 88, 67, 86, 66, 78, 77, 8592, 8633 } }),
			new KeyboardLayout(3, "ABC", new int[][] { new int[] { 65, 66, 67, 68, 69, 70, 71, 72, 73, 74 },
					new int[] { 75, 76, 77, 78, 79, 80, 81, 82, 83, 84 }, new int[] { 8635, 32, 85, 86, 87, 88, 89, 90, 8592, 8633 } }),
			new KeyboardLayout(4, "123", new int[][] { new int[] { 49, 50, 51, 52, 53, 54 }, new int[] { 55, 56, 57, 42, 8592, 8633 } }),
			new KeyboardLayout(5, "01", new int[][] { new int[] { 48, 49, 8592, 8633 } }),
			new KeyboardLayout(6, "QZERTY", new int[][] { new int[] { 81, 90, 69, 82, 84, 89, 85, 73, 79, 80 },
					new int[] { 65, 83, 68, 70, 71, 72, 74, 75, 76, 77 }, new int[] { 8635, 32, 87, 88, 67, 86, 66, 78, 8592, 8633 } }),
			new KeyboardLayout(7, "QWERTZ", new int[][] { new int[] { 81, 87, 69, 82, 84, 90, 85, 73, 79, 80 },
					new int[] { 65, 83, 68, 70, 71, 72, 74, 75, 76 }, new int[] { 8635, 32, 89, 88, 67, 86, 66, 78, 77, 8592, 8633 } }),
			new KeyboardLayout(8, "JCUKEN", new int[][] { new int[] { 1049, 1062, 1059, 1050, 1045, 1053, 1043, 1064, 1065, 1047, 1061 },
					new int[] { 8635, 1060, 1067, 1042, 1040, 1055, 1056, 1054, 1051, 1044, 1046, 1069, 8592 },
					new int[] { 32, 1071, 1063, 1057, 1052, 1048, 1058, 1068, 1041, 1070, 8633 } }) };
	private int code;
	private String name;
	private int[][] keyRows;

	private KeyboardLayout(final int code, final String name, final int[][] keyRows)
	{
		this.code = code;
		this.name = name;
		this.keyRows = keyRows;
	}

	/**
	 * @param name
	 *          Name to find.
	 * @return Keyboard layout for a given name.
	 */
	public static KeyboardLayout findByName(final String name)
	{
		// The match ignores case. A null name returns null.
		if (name == null) return null;
		for (int x = 0; x < layouts.length; x++)
			if (name.equalsIgnoreCase(layouts[x].getName())) return layouts[x];
		return null;
	}

	/**
	 * @param code DCAO layout code.
	 * @return Keyboard layout for a given code.
	 */
	public static KeyboardLayout findByCode(final int code)
	{
		for (int x = 0; x < layouts.length; x++)
			if ((layouts[x].getCode() == code)) return layouts[x];
		return null;
	}

	/** @return Layout name. */
	public final String getName()
	{
		return name;
	}

	@Override
	public String toString()
	{
		return name;
	}

	/**
	 * Converts chars to a layout code (or a symbol).
	 * 
	 * @param inCode
	 *          The code to convert.
	 * @return The converted character.
	 */
	public static int toSymbolCode(final int inCode)
	{
		int ret;
		// The input is upper-cased first, so lower-case letters map to the upper-case codes used
		// in the tables.
		switch (ret = Character.toUpperCase(inCode))
		{
		case 8:
			ret = 8592;
			break;
		case 9:
			ret = 8633;
			break;
		case 10:
			ret = 8629;
			break;
		// Tab, '.' and ',' all give 8633. fromSymbolCode returns tab for it, so '.' and ',' do not
		// round-trip.
		case '.':
		case ',':
			ret = 8633;
			break;
		case ' ':
			ret = 32;
			break;
		case '+':
			ret = 8635;
			break;
		default:
			break;
		}
		return ret;
	}

	public final int getCode()
	{
		return code;
	}

	/**
	 * Returns the shared table itself, so any change made through it affects every user of this
	 * layout.
	 */
	public int[][] getKeyRows()
	{
		return keyRows;
	}

	/**
	 * @param symbolCode
	 *          The Unicode symbol code to test.
	 * @return True if the symbol code is found in this layout.
	 */
	public boolean hasKey(final int symbolCode)
	{
		for (int y = 0; y < keyRows.length; y++)
			// For each line.
			for (int x = 0; x < keyRows[y].length; x++)
				// Find symbol code.
				if (keyRows[y][x] == symbolCode) return true;
		// Not found.
		return false;
	}

	/**
	 * Inverse symbol code to char code.
	 * 
	 * @param inCode
	 *          Unicode main symbol code.
	 * @return The main symbol.
	 */
	public static int fromSymbolCode(final int inCode)
	{
		final int ret;
		// Only the listed codes are converted back. Everything else, including upper-cased
		// letters, is returned unchanged.
		switch (inCode)
		{
		default:
			ret = inCode;
			break;
		case 8635:
			// Plus
			ret = '+';
			break;
		case 8633:
			// Tab
			ret = '\t';
			break;
		case 8629:
			ret = '\n';
			break;
		case 32:
			ret = ' ';
			break;
		case 8592:
			// Backspace
			ret = 8;
			break;
		}
		return ret;
	}
}
