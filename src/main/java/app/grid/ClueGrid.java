/*
 * Board variant carrying an extra int array of clues, printed by toString after the state and
 * solution grids.
 */
package app.grid;

public abstract class ClueGrid extends Board {
    final int[] clues;

    public ClueGrid(GridFile gridFile, GridDescription description, int entryIndex, int[] solution, int[] cells, int[] clues) {
        super(gridFile, description, entryIndex, solution, cells);
        this.clues = clues;
    }

    protected final void appendClues(StringBuffer buf) {
        buf.append("Clues:\n");
        // A column count of Integer.MAX_VALUE keeps every clue value on one line with no trailing
        // line break.
        buf.append(formatGrid(this.clues, Integer.MAX_VALUE));
    }

    public final int[] getClues() {
        return this.clues;
    }

    public String toString() {
        StringBuffer buf = new StringBuffer();
        buf.append("State:\n");
        buf.append(formatGrid(this.cells, this.width));
        buf.append("Solution:\n");
        buf.append(formatGrid(this.solution, this.width));
        appendClues(buf);
        return buf.toString();
    }
}
