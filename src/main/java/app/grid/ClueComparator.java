/*
 * Comparator for grid entries that reports every pair as equal.
 */
package app.grid;

import java.util.Comparator;

class ClueComparator implements Comparator<GridFile.GridEntry> {
	@Override
	public int compare(GridFile.GridEntry first, GridFile.GridEntry second) {
		return 0;
	}
}
