/*
 * Crossword of grid type 2 with clue lists per line: across holds one array per row and down one
 * per column, each listing that line's words of two or more cells in order. getClue gets the start
 * of the word through a cell from lineCursor, then counts how many such words close before that
 * start to pick the index.
 */
package app.grid;

public class CrossWordGrid extends ConstrainedGrid {
    private String[][] across;
    private String[][] down;

    /**
     * @param file  Le fichier de grilles contenant la grille
     * @param descr La description de la grille
     * @param entryIndex l'index de la grille dans le fichier
     * @param across indices horizontaux
     * @param down indices verticaux
     */
    public CrossWordGrid(GridFile file, GridDescription descr, int entryIndex, int[] solution, int[] cells, String[][] across, String[][] down) {
        super(file, descr, entryIndex, solution, cells);
        if (file.getGridType() != 2) {
            throw new UnsupportedOperationException("Invalid grid type!");
        }
        // Only the outer array lengths are checked here.
        if (across.length != descr.getRows() || down.length != descr.getColumns()) {
            throw new IllegalArgumentException("Invalid array size!");
        }
        this.across = across;
        this.down = down;
    }

    public String getClue(int row, int col, boolean horizontal) {
        if (getAnswer(row, col) == '#') {
            return null;
        }
        int wi = getWidth();
        LineCursor cursor = lineCursor(row, col, horizontal);
        int len = cursor.length();
        if (len < 2) {
            return null;
        }
        int target = cursor.getStart();
        int i = 0;
        int clueIdx = 0;
        int wordLen;
        if (horizontal) {
            int cellIdx = wi * row;
            wordLen = 0;
            // Walks the row up to the word's start; a wall closes a run and counts it only if it
            // held two or more letters, since single cells carry no clue. Example: row AB#C#DEF
            // with start 5: AB counts, C does not, so across[row][1].
            for (i = 0; i < target; i++) {
                int nextIdx = cellIdx + 1;
                if (this.solution[cellIdx] == '#') {
                    if (wordLen >= 2) {
                        clueIdx++;
                    }
                    wordLen = 0;
                    cellIdx = nextIdx;
                } else {
                    wordLen++;
                    cellIdx = nextIdx;
                }
            }
            // Also counts a qualifying run that reaches the start with no wall between.
            if (wordLen >= 2) {
                clueIdx++;
            }
            return this.across[row][clueIdx];
        }
        wordLen = 0;
        // Here i is the row; the counting matches the horizontal case, walking down the column.
        for (i = 0; i < target; i++) {
            int cellIdx = (wi * i) + col;
            if (this.solution[cellIdx] == '#') {
                if (wordLen >= 2) {
                    clueIdx++;
                }
                wordLen = 0;
            } else {
                wordLen++;
            }
        }
        if (wordLen >= 2) {
            clueIdx++;
        }
        return this.down[col][clueIdx];
    }

    public String[][] getAcross() {
        return this.across;
    }

    public String[][] getDown() {
        return this.down;
    }

    public String toString() {
        StringBuilder buf = new StringBuilder();
        buf.append("{CrossWordGrid:\n");
        buf.append(super.toString());
        if (this.across != null && this.across.length > 0) {
            buf.append("Horizontal:\n");
            buf.append(formatClues(this.across));
        }
        if (this.down != null && this.down.length > 0) {
            buf.append("Vertical:\n");
            buf.append(formatClues(this.down));
        }
        buf.append('}');
        return buf.toString();
    }

    /**
     * Lines print 1-based with parts joined by slashes, skipping null or empty lines; {{A, B}}
     * gives 1. A / B.
     */
    public static String formatClues(String[][] clues) {
        StringBuilder buf = new StringBuilder();
        for (int i = 0; i < clues.length; i++) {
            if (!(clues[i] == null || clues[i].length <= 0)) {
                buf.append(i + 1);
                buf.append(". ");
                buf.append(clues[i][0]);
                for (int j = 1; j < clues[i].length; j++) {
                    buf.append(" / ");
                    buf.append(clues[i][j]);
                }
                buf.append('\n');
            }
        }
        return buf.toString();
    }
}
