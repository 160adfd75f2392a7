/*
 * Arrow-word grid of grid type 1 whose clues sit in clue cells: arrows holds one optional WordClue
 * per cell, indexed row × width + col like the cell arrays. getClue skips walls, takes the run of
 * cells through the given cell from lineCursor, and findNeighborClue inspects the cells beside the
 * run's first cell for a clue whose direction flag points into that run. The first matching
 * neighbour wins, and the caller chooses between the whole WordClue and its text.
 */
package app.grid;

public class ArrowWordGrid extends ConstrainedGrid {
    private WordClue[] arrows;

    public ArrowWordGrid(GridFile gridFile, GridDescription description, int entryIndex, int[] solution, int[] cells, WordClue[] arrows) {
        super(gridFile, description, entryIndex, solution, cells);
        // The superclass constructor runs first, so the solution and cells sizes are already
        // checked against the area here.
        if (gridFile.getGridType() != 1) {
            throw new UnsupportedOperationException("Invalid grid type!");
        } else if (arrows.length != description.getArea()) {
            throw new IllegalArgumentException("Invalid array size!");
        } else {
            this.arrows = arrows;
        }
    }

    public String getClue(int row, int col, boolean horizontal) {
        if (getAnswer(row, col) == '#') {
            return null;
        }
        LineCursor cursor = lineCursor(row, col, horizontal);
        // Passing false asks for clue text rather than the WordClue object.
        return (String) findNeighborClue(cursor, row, col, horizontal, false);
    }

    public final WordClue getArrow(int row, int col) {
        return getArrowAt((this.width * row) + col);
    }

    public final WordClue getArrowAt(int index) {
        return this.arrows[index];
    }

    public WordClue[] getArrows() {
        return this.arrows;
    }

    public String toString() {
        StringBuilder buf = new StringBuilder();
        buf.append("{ArrowWordGrid:\n");
        buf.append(super.toString());
        if (this.arrows != null) {
            buf.append("Arrows:\n");
            for (int i = 0; i < this.arrows.length; i++) {
                if (this.arrows[i] != null) {
                    buf.append('@');
                    // Positions print 1-based as row x column; index 7 in width 5 gives @2x3.
                    buf.append((i / this.width) + 1);
                    buf.append('x');
                    buf.append((i % this.width) + 1);
                    buf.append(": ");
                    buf.append(this.arrows[i]);
                    buf.append('\n');
                }
            }
        }
        buf.append('}');
        return buf.toString();
    }

    /**
     * pos is the run's first column when horizontal and its first row when vertical. Horizontal
     * words check the cell left of the start for flag 1, then above it for flag 8, then below for
     * flag 32; vertical words check left for flag 2, above for flag 4, then right for flag 16.
     * Runs shorter than two cells get no clue.
     */
    protected Object findNeighborClue(LineCursor cursor, int row, int col, boolean horizontal, boolean fullClue) {
        int w = getWidth();
        int h = getHeight();
        if (cursor.length() < 2) {
            return null;
        }
        int pos = cursor.getStart();
        if (horizontal) {
            if (pos > 0) {
                WordClue arrow = getArrow(row, pos - 1);
                if (arrow != null && arrow.hasFlag((byte) 1)) {
                    if (!fullClue) {
                        return arrow.getWord();
                    }
                    return arrow;
                }
            }
            if (row > 0) {
                Object result;
                WordClue arrow = getArrow(row - 1, pos);
                if (arrow != null && arrow.hasFlag((byte) 8)) {
                    if (fullClue) {
                        result = arrow;
                    } else if (arrow.getPartCount() == 1) {
                        result = arrow.getWord();
                    } else {
                        result = arrow.getClue();
                    }
                    return result;
                }
            }
            if (row < h - 1) {
                WordClue arrow = getArrow(row + 1, pos);
                if (arrow != null && arrow.hasFlag((byte) 32)) {
                    if (!fullClue) {
                        return arrow.getWord();
                    }
                    return arrow;
                }
            }
        } else {
            if (col > 0) {
                WordClue arrow = getArrow(pos, col - 1);
                if (arrow != null && arrow.hasFlag((byte) 2)) {
                    if (!fullClue) {
                        return arrow.getWord();
                    }
                    return arrow;
                }
            }
            if (pos > 0) {
                WordClue arrow = getArrow(pos - 1, col);
                if (arrow != null && arrow.hasFlag((byte) 4)) {
                    if (fullClue) {
                        return arrow;
                    }
                    if (arrow.getPartCount() == 1) {
                        return arrow.getWord();
                    }
                    return arrow.getClue();
                }
            }
            if (col < w - 1) {
                WordClue arrow = getArrow(pos, col + 1);
                if (arrow != null && arrow.hasFlag((byte) 16)) {
                    if (fullClue) {
                        return arrow;
                    }
                    return arrow.getWord();
                }
            }
        }
        return null;
    }
}
