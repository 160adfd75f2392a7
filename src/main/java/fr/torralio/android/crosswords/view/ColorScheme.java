/*
 * Holds nineteen colour values as immutable public ints that the renderers read while drawing.
 * DEFAULT is the scheme a renderer starts with, and BaseGridRenderer.setColors replaces the whole
 * scheme rather than editing its fields. Values are Android ARGB ints, with the top byte as alpha.
 */
package fr.torralio.android.crosswords.view;

public class ColorScheme {
    /**
     * Values follow constructor order: gridLine, border, background, clueCell, letter, primary,
     * secondary, wordHighlight, cursor, blank, wrong, checked, hidden, selection, clueText, arrow,
     * number, blackCellNumber, blackCell. All arguments are ints, so
     * a swapped order still compiles. wordHighlightColor has 0x99 alpha, so the cell underneath
     * shows through.
     */
    public static final ColorScheme DEFAULT = new ColorScheme(
            0xFF747474, 0xFF747474,
            0xFFF3F3F3,
            0xFFCFCFCF,
            0xFF2B2B2B,
            0xFFBFDA3A,
            0xFFEEE25A,
            0x99F28D68,
            0xFF2B2B2B,
            0xFF2B2B2B,
            0xFFC9BBB6,
            0xFF373737,
            0xFFB3A5CC,
            0xFFB3A5CC,
            0xFF373737,
            0xFF2B2B2B,
            0xFF373737,
            0xFFC9BBB6,
            0xFF2B2B2B);

    /**
     * Used by drawGridLines for the interior separators; the outer frame uses borderColor instead.
     */
    public final int gridLineColor;
    public final int borderColor;
    /**
     * Fills the view when the grid covers it and paints the unrotated shadow rectangle;
     * updateLayout also resets cellPaint to it.
     */
    public final int backgroundColor;
    /**
     * Colour of the rotated shadow drawn behind the board in BaseGridRenderer.draw.
     */
    public final int clueCellColor;
    /**
     * The large letters, the clue text and the small candidate letters all take this colour, each
     * paint being reset from it in updateLayout.
     */
    public final int letterColor;
    /**
     * Primary marks the selected cell; secondary marks its row, column and block in
     * ExtendedGridRenderer.getHighlight.
     */
    public final int primaryHighlightColor;
    public final int secondaryHighlightColor;
    /**
     * ExtendedGridRenderer paints cells that isWrong reports with this colour, on top of any
     * highlight already drawn.
     */
    public final int wordHighlightColor;
    public final int cursorColor;
    public final int blankColor;
    public final int wrongColor;
    public final int checkedColor;
    public final int hiddenColor;
    public final int selectionColor;
    public final int clueTextColor;
    public final int arrowColor;
    public final int numberColor;
    public final int blackCellNumberColor;
    public final int blackCellColor;

    public ColorScheme(int gridLineColor,
                       int borderColor,
                       int backgroundColor,
                       int clueCellColor,
                       int letterColor,
                       int primaryHighlightColor,
                       int secondaryHighlightColor,
                       int wordHighlightColor,
                       int cursorColor,
                       int blankColor,
                       int wrongColor,
                       int checkedColor,
                       int hiddenColor,
                       int selectionColor,
                       int clueTextColor,
                       int arrowColor,
                       int numberColor,
                       int blackCellNumberColor,
                       int blackCellColor) {
        // Fields are assigned in a different order from the parameters, but each takes the
        // parameter of the same name, so the order here has no effect.
        this.borderColor = borderColor;
        this.clueCellColor = clueCellColor;
        this.gridLineColor = gridLineColor;
        this.backgroundColor = backgroundColor;
        this.letterColor = letterColor;
        this.primaryHighlightColor = primaryHighlightColor;
        this.wordHighlightColor = wordHighlightColor;
        this.secondaryHighlightColor = secondaryHighlightColor;
        this.cursorColor = cursorColor;
        this.blankColor = blankColor;
        this.wrongColor = wrongColor;
        this.checkedColor = checkedColor;
        this.hiddenColor = hiddenColor;
        this.selectionColor = selectionColor;
        this.clueTextColor = clueTextColor;
        this.arrowColor = arrowColor;
        this.numberColor = numberColor;
        this.blackCellNumberColor = blackCellNumberColor;
        this.blackCellColor = blackCellColor;
    }
}
