/*
 * Renders and edits grids held as a BitmaskGrid, where a cell stores either one letter or a mask
 * of candidate letters. drawGridLines walks the cells row by row. It fills '#' cells and labels
 * them from a separate clue mask, adds highlights and the wrong-cell tint, then draws one large
 * letter or up to nine small ones. Last come the separators, which thicken at block boundaries.
 * updateLayout must run before drawing, because it builds the bit iterator and the small-letter
 * metrics. Keyboard input either replaces a cell's value or, in insert mode, toggles one candidate
 * in it.
 */
package fr.torralio.android.crosswords.view;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.KeyEvent;

import app.grid.BitmaskGrid;
import app.grid.Board;
import app.grid.GridDescription;
import fr.torralio.android.common.BitmapUtils;
import fr.torralio.android.common.CodePointBuffer;
import fr.torralio.android.crosswords.AppResources;

/**
 * This is a specialized renderer that supports grids with clue masks, block separators
 * and extended user input modes (like fill and toggle letter options).
 *
 * @see BitmaskGrid
 * @see BaseGridRenderer
 */
public abstract class ExtendedGridRenderer extends SelectionGrid {

    /**
     * The offsets place the first small letter in a cell. The spacings are the distance between
     * letters of the 3 x 3 layout.
     */
    protected float smallLetterOffsetX;
    protected float smallLetterOffsetY;

    /**
     * Book-typeface paint for the small candidate letters; updateLayout sizes it so a "Q" fits one
     * spacing square.
     */
    protected Paint textPaint = new Paint();
    /**
     * When false, getHighlight marks only the selected cell and skips the row, column and block.
     */
    protected boolean secondaryHighlight = true;

    protected float smallLetterSpacingY;
    protected float smallLetterSpacingX;
    /**
     * In insert mode the default input branch toggles the letter in the cell's candidate set
     * through toggleAt, instead of overwriting the cell.
     */
    protected boolean insertMode = false;
    /**
     * Rebuilt over the current grid on each updateLayout call; drawCandidates needs it set.
     */
    protected BitmaskGrid.BitIterator letterIterator;

    public ExtendedGridRenderer(GridView view) {
        super(view);
        textPaint.setStyle(Paint.Style.FILL);
        textPaint.setAntiAlias(true);
        textPaint.setTypeface(AppResources.getBookTypeface(view.getContext()));
        textPaint.setTextAlign(Paint.Align.CENTER);
    }

    // draws up to 3 x 3 letters of the given value inside a cell
    protected void drawCandidates(Canvas canvas, float left, float top, int candidates) {
        // Restarts iteration over the set symbols of this cell's mask value.
        letterIterator.start(candidates);
        float l = left;
        int row = 0;
        int col = 0;
        while (letterIterator.hasNext()) {
            final int c = letterIterator.nextSymbol();
            // The returned count is how many chars of the shared buffer drawText reads.
            final int size = CodePointBuffer.codePointToChars(c);

            canvas.drawText(CodePointBuffer.getBuffer(), 0, size, l, top, textPaint);
            col++;
            l += smallLetterSpacingX;
            // After three symbols the next one wraps to a new line one spacing lower. The ninth
            // symbol makes row reach 3 and ends the loop, so symbols past nine are not drawn.
            if (col >= 3) {
                if (++row >= 3)
                    break;
                top += smallLetterSpacingY;
                l = left;
                col = 0;
            }
        }
    }

    @Override
    public void drawGridLines(Canvas canvas) {
        final GridDescription gridDescriptor = grid.getDescription();
        final BitmaskGrid grid = getBitmaskGrid();
        final int rows = gridDescriptor.getRows();
        final int cols = gridDescriptor.getColumns();
        final float cellWidth = 30 * scale;
        final float cellHeight = 30 * scale;
        final float gridWidth = cellWidth * cols;
        final float gridHeight = cellHeight * rows;
        final float strokeWidth = gridPaint.getStrokeWidth();
        final float doubleStrokeWidth = strokeWidth * 2.f;
        final float maxX = viewWidth - scrollX;
        final float maxY = viewHeight - scrollY;

        // add some for clue cells
        final float clueX = -cellWidth * 2 - scrollX;
        final float clueY = -cellHeight * 2 - scrollY;

        // -- colored cells/filled cells/highlight
        int r = 0;
        int c = 0;
        float x = 0;
        float y = 0;

        final int[] gridCells = grid.getCells();
        final int[] clueMask = grid.getClues();
        // The clue mask has one entry per '#' cell in row-major order, and clueIndex counts the
        // '#' cells passed so far.
        int clueIndex = 0;
        for (int i = 0; i < gridCells.length; i++) {
            if (y > clueY && x > clueX && x < maxX) {
                int clueId = 0;
                // A '#' cell shows its clue-mask entry and other non-blank cells show their own
                // value. A blank cell keeps clueId 0 and gets no text.
                if (gridCells[i] == '#') {
                    canvas.drawRect(x, y, x + cellWidth, y + cellHeight, fillPaint);
                    clueId = clueMask[clueIndex];
                } else if (gridCells[i] != ' ') {
                    clueId = gridCells[i];
                }
                // Drawn after the '#' fill, so highlighted black cells are covered by the
                // highlight colour.
                CellHighlight highlight = getHighlight(r, c);
                if (highlight != CellHighlight.NONE) {
                    highlightPaint.setColor(highlight == CellHighlight.PRIMARY
                            ? colors.primaryHighlightColor
                            : colors.secondaryHighlightColor);
                    canvas.drawRect(x, y, x + cellWidth, y + cellHeight, highlightPaint);
                }
                if (gridCells[i] != '#') {
                    if (isWrong(i)) {
                        highlightPaint.setColor(colors.wordHighlightColor);
                        canvas.drawRect(x, y, x + cellWidth, y + cellHeight, highlightPaint);
                    }
                }
                // A clueId of 0 means nothing to draw.
                if (clueId != 0) {
                    // Values for which BitmaskGrid.isMask is true are drawn as small letters
                    // through drawCandidates. Any other value is drawn as one large letter.
                    if (BitmaskGrid.isMask(clueId)) {
                        drawCandidates(canvas, x + smallLetterOffsetX, y + smallLetterOffsetY, clueId);
                    } else {
                        int l = CodePointBuffer.codePointToChars(clueId);
                        canvas.drawText(CodePointBuffer.getBuffer(), 0, l, x + letterOffsetX, y + letterOffsetY, letterPaint);
                    }
                }
            }
            // Counted even for cells skipped as off-screen, so each later '#' cell still reads its
            // own mask entry.
            if (gridCells[i] == '#') {
                clueIndex++;
            }
            // Once the last column is passed, drawing moves down one row. It stops once y passes
            // maxY, so rows below the view are never visited.
            if (++c >= cols) {
                y += cellHeight;
                r++;
                if (y > maxY) {
                    break;
                }
                c = 0;
                x = 0;
            } else {
                x += cellWidth;
            }
        }

        // --- grid lines
        gridPaint.setColor(colors.gridLineColor);
        float rowSep = cellHeight;
        c = 0;
        for (int i = 1; i < rows; i++) {
            if (++c == grid.getBlockSize()) {
                gridPaint.setStrokeWidth(doubleStrokeWidth);
                c = 0;
            } else {
                gridPaint.setStrokeWidth(strokeWidth);
            }
            canvas.drawLine(0f, rowSep, gridWidth, rowSep, gridPaint);
            rowSep += cellHeight;
            // Lines beyond the visible bottom are skipped; the vertical loop below does the same
            // at the right edge.
            if (rowSep >= maxY) break;
        }
        float colSep = cellWidth;
        c = 0;
        for (int i = 1; i < cols; i++) {
            if (++c == grid.getBlockSize()) {
                gridPaint.setStrokeWidth(doubleStrokeWidth);
                c = 0;
            } else {
                gridPaint.setStrokeWidth(strokeWidth);
            }
            canvas.drawLine(colSep, 0f, colSep, gridHeight, gridPaint);
            colSep += cellWidth;
            if (colSep >= maxX) break;
        }

        // -- border
        gridPaint.setColor(colors.borderColor);
        // The border is drawn at double width, then the base width is restored for later drawing.
        gridPaint.setStrokeWidth(doubleStrokeWidth);
        canvas.drawRect(-strokeWidth, -strokeWidth, gridWidth + strokeWidth, gridHeight + strokeWidth, gridPaint);
        gridPaint.setStrokeWidth(strokeWidth);
    }

    @Override
    public void updateLayout() {
        // Copied before super.updateLayout clears the flag, so the small-letter metrics are
        // recomputed exactly when the base recomputed its sizes for a dirty flag.
        boolean dirty = this.dirty;
        super.updateLayout();
        letterIterator = new BitmaskGrid.BitIterator(getBitmaskGrid());
        textPaint.setColor(colors.letterColor);
        if (dirty) {
            // Three spacings cover 26 of a cell's 30 units. At scale 1 the spacing is about 8.67
            // px. With the offset below, the column centres fall near 6.33, 15 and 23.67, which
            // leaves 6.33 px on each side.
            smallLetterSpacingY = 26f * scale / 3f;
            smallLetterSpacingX = 26f * scale / 3f;

            Rect textBounds = new Rect();
            // textBounds receives the fitted "Q" bounds; its height plus one scaled pixel gives
            // the baseline of the first small row.
            BitmapUtils.fitTextSize(textPaint, "Q", smallLetterSpacingY, smallLetterSpacingX, textBounds);

            smallLetterOffsetX = (smallLetterSpacingX / 2f) + 2f * scale;
            smallLetterOffsetY = textBounds.height() + 1f * scale;
        }
    }

    public final BitmaskGrid getBitmaskGrid() {
        // The cast fails with ClassCastException if the loaded Board is not a BitmaskGrid.
        return (BitmaskGrid) grid;
    }

    @Override
    public CellHighlight getHighlight(int r, int c) {
        if (r == selectedRow && c == selectedColumn) {
            return CellHighlight.PRIMARY;
        } else if (secondaryHighlight) {
            // The row or column test only matches when a cell is selected, because -1 is never a
            // valid index; the block test needs its own guard for that reason.
            if (r == selectedRow || c == selectedColumn) {
                return CellHighlight.SECONDARY;
            } else if (selectedRow != -1 && getBitmaskGrid().sameBlock(r, c, selectedRow, selectedColumn)) {
                return CellHighlight.SECONDARY;
            }
        }
        return CellHighlight.NONE;
    }

    public final void setInsertMode(boolean mode) {
        this.insertMode = mode;
    }

    @Override
    public boolean handleKey(int keyCode) {
        // Unlike the base class, Enter and centre move forward to the next non-'#' cell in the
        // current direction rather than toggling the direction.
        if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER) {
            Board.Cursor cursor = grid.newCursor(selectedRow, selectedColumn, across, true);
            cursor.step();
            while (cursor.hasNext()) {
                int c = cursor.nextSolution();
                if (c != '#') {
                    onCellSelected(cursor.getRow(), cursor.getCol(), across);
                    break;
                }
            }
            return true;
        }
        // Arrows and escape keep the base behaviour.
        return super.handleKey(keyCode);
    }

    /**
     * Handles on-screen keyboard inputs
     *
     * @param spec   type of input (letter, destroy, etc.)
     * @param letter letter
     */
    @Override
    public void handleInput(int spec, int letter) {
        switch (spec) {
            // Space and backspace both clear the cell and leave the selection where it is, unlike
            // the base backspace, which steps back.
            case ' ':
            case 0x2190:
                if (selectedColumn != -1 && grid.getCellAt(selectedRow, selectedColumn) != '#') {
                    grid.setCellAt(selectedRow, selectedColumn, ' ');
                    grid.checkSolved();
                    view.postInvalidate();
                }
                break;
            case 0x21B9: // "skip" (skip word)
                jumpToNextWord();
                break;
            // '*' calls fillAt on the selected cell, then rechecks the solution.
            case '*':
                if (selectedColumn != -1 && grid.getCellAt(selectedRow, selectedColumn) != '#') {
                    ((BitmaskGrid) grid).fillAt(selectedRow, selectedColumn);
                    grid.checkSolved();
                    view.postInvalidate();
                }
                break;
            default:
                // Every other input needs a selected, non-'#' cell and ends with a solution check
                // and a redraw.
                if (selectedColumn != -1 && grid.getCellAt(selectedRow, selectedColumn) != '#') {
                    if (insertMode) {
                        ((BitmaskGrid) grid).toggleAt(selectedRow, selectedColumn, letter);
                    } else {
                        grid.setCellAt(selectedRow, selectedColumn, letter);
                    }
                    grid.checkSolved();
                    view.postInvalidate();
                }
                break;
        }
    }

    /**
     * Takes effect on the next redraw, because getHighlight reads the flag while drawing.
     */
    public final void setSecondaryHighlight(boolean secondaryHighlight) {
        this.secondaryHighlight = secondaryHighlight;
    }
}
