package fr.torralio.android.crosswords.view;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.KeyEvent;
import android.view.MotionEvent;

import app.grid.Board;
import app.grid.GridDescription;
import fr.torralio.android.common.BitmapUtils;
import fr.torralio.android.common.MathUtils;
import fr.torralio.android.common.ViewLayerUtils;
import fr.torralio.android.crosswords.AppResources;

/**
 * Base class for rendering a crossword grid within a {@link GridView}.
 *
 * <p>This renderer manages the visual representation, including cells, clues, and colors,
 * and handles basic interactions (selection, input) and state management (user answers).
 * It is intended to be subclassed for different grid types.
 */
public abstract class BaseGridRenderer {
    /**
     * Enumeration for cell highlight states used during drawing.
     */
    public enum CellHighlight {
        /** No highlight. */
        NONE,
        /** The currently selected cell. */
        PRIMARY,
        /** Cells related to the current selection. */
        SECONDARY
    }
    // view to draw on
    protected GridView view;

    // scale is the factor applied to the baseline 30-pixels wide cell
    protected float scale;

    // zoom is the user-defined scale factor
    protected float zoom = 1.0f;

    /**
     * Adding these to the 17-pixel grid origin shifts the grid. scrollToSelection keeps each one
     * between the view size minus the grid size and 0, so in practice they are zero or negative.
     */
    protected float scrollX = 0;
    protected float scrollY = 0;
    // true if we need to recalculate some values (letter/clue sizing) on the next update
    protected boolean dirty = true;

    // position of a letter within a cell
    protected float letterOffsetX;
    protected float letterOffsetY;
    protected float clueBaselineOffset;

    protected float viewWidth;
    protected float viewHeight;
    protected Board grid;
    protected String clue = null;
    protected ColorScheme colors = ColorScheme.DEFAULT;
    protected Paint gridPaint = new Paint();
    protected Paint letterPaint = new Paint();
    protected Paint cluePaint = new Paint();
    protected Paint cellPaint = new Paint();
    protected Paint highlightPaint = new Paint(); // paint for highlight

    /**
     * A value of -1 in both means no selection. setSelection always sets or clears the row and
     * column together.
     */
    protected int selectedRow = -1;
    protected int selectedColumn = -1;
    protected boolean across = true;
    protected SelectionListener selectionListener;
    /**
     * Snapshot of the grid cells taken by saveUserAnswers. While it is null, isWrong never reports
     * a cell.
     */
    protected int[] userAnswers = null;

    /**
     * Constructs a renderer attached to the specified view.
     *
     * @param view The view on which to draw.
     */
    public BaseGridRenderer(GridView view) {
        this.view = view;
        gridPaint.setStyle(Paint.Style.STROKE);
        gridPaint.setAntiAlias(true);
        letterPaint.setStyle(Paint.Style.FILL);
        letterPaint.setAntiAlias(true);
        letterPaint.setTypeface(AppResources.getBoldFont(view.getContext()));
        letterPaint.setTextAlign(Paint.Align.CENTER);
        cluePaint.setStyle(Paint.Style.FILL);
        cluePaint.setAntiAlias(true);
        cluePaint.setTypeface(AppResources.getBookTypeface(view.getContext()));
        cluePaint.setTextAlign(Paint.Align.CENTER);
        cellPaint.setStyle(Paint.Style.FILL);
        cellPaint.setAntiAlias(false);
        highlightPaint.setStyle(Paint.Style.FILL);
        highlightPaint.setAntiAlias(false);

        ViewLayerUtils.setLayerTypeForFlags(view, 5);
    }

    /**
     * The clue line under the grid adds 4 baseline pixels of height (8 px at scale 2). Without a
     * clue it adds nothing.
     */
    private float getClueMargin() {
        return clue == null ? 0 : 4 * scale;
    }

    /**
     * Gets the specific highlight applied to a given cell.
     *
     * @param row Row index.
     * @param col Column index.
     * @return The calculated {@link CellHighlight} for the specified cell.
     */
    public CellHighlight getHighlight(int row, int col) {
        // The base renderer only marks the selected cell. Subclasses may also return SECONDARY.
        if (row == selectedRow && col == selectedColumn)
            return CellHighlight.PRIMARY;
        return CellHighlight.NONE;
    }

    private void scrollToSelection() {
        // Scrolls only when the selected cell is partly outside the visible area, then places it
        // about 1.1 cells from the top or left edge.
        if (selectedColumn == -1 || selectedRow == -1) {
            return;
        }
        float cellWidth = 30f * scale;
        float cellHeight = 30f * scale;

        // Right and bottom edges of the visible area, in the same coordinates as startX and
        // startY.
        float maxX = viewWidth - scrollX;
        float maxY = viewHeight - scrollY;
        float minY = -scrollY;

        float startX = 17f * scale + cellWidth * selectedColumn;
        float endX = startX + cellWidth;
        float startY = 17f * scale + cellHeight * selectedRow;
        float endY = startY + cellHeight;

        // user X,Y coords are relative to grid top/left corner, grid's (0,0) is (17, 17)
        if (startX < -scrollX || endX > maxX) {
            // Example at scale 1, column 10: startX = 17 + 300 = 317, so scrollX = -317 + 33 =
            // -284, and the cell is drawn 33 px (1.1 cells) from the left.
            scrollX = MathUtils.clampFloat(-startX + cellWidth * 1.1f, viewWidth - getGridWidth(), 0);
        }
        if (startY < minY || endY > maxY) {
            scrollY = MathUtils.clampFloat(-startY + cellHeight * 1.1f, viewHeight - getGridHeight(), 0);
        }
    }

    /**
     * Draws grid.
     *
     * @param canvas to draw on
     */
    public void draw(Canvas canvas) {
        // Baseline cells are 30 pixels square. The grid starts 17 baseline pixels in, inside the
        // shadow that starts at 10.
        final float cellWidth = 30 * scale;
        final float cellHeight = 30 * scale;

        float gridTop = 17 * scale + scrollY;
        float gridLeft = 17 * scale + scrollX;
        GridDescription gridDescriptor = grid.getDescription();
        final int rows = gridDescriptor.getRows();
        final int cols = gridDescriptor.getColumns();
        float gridWidth = cellWidth * cols;
        float gridHeight = cellHeight * rows;
        final float clueMargin = getClueMargin();

        float gridBottom = gridTop + gridHeight;
        float gridRight = gridLeft + gridWidth;
        if (gridLeft <= 0 && gridTop <= 0 && gridRight >= viewWidth && gridBottom >= viewHeight) {
            // grid covers the whole view: only need to fill the background
            canvas.drawColor(colors.backgroundColor);
        } else {
            // draw shadow around board
            float shadowTop = 10 * scale + scrollY;
            // The shadow rectangle is 14 baseline pixels larger than the grid (7 on each side),
            // plus the clue band when a clue is shown.
            float shadowLeft = 10 * scale + scrollX;
            float shadowRight = shadowLeft + gridWidth + 14 * scale;
            float shadowBottom = shadowTop + gridHeight + 14 * scale + clueMargin;
            cellPaint.setAntiAlias(true);
            canvas.save();
            // Rotated 2 degrees about the grid centre and confined by save/restore. The unrotated
            // background rectangle drawn next covers it, so only the rotated corners stay visible.
            canvas.rotate(2, 0.5f * gridWidth + gridLeft, 0.5f * gridHeight + gridTop);
            cellPaint.setColor(colors.clueCellColor);
            canvas.drawRect(shadowLeft, shadowTop, shadowRight, shadowBottom, cellPaint);
            canvas.restore();
            cellPaint.setColor(colors.backgroundColor);
            canvas.drawRect(shadowLeft, shadowTop, shadowRight, shadowBottom, cellPaint);
            cellPaint.setAntiAlias(false);
            if (clue != null) {
                // The clue baseline sits below the bottom grid edge, past the border stroke.
                float textY = gridBottom + gridPaint.getStrokeWidth() + clueBaselineOffset;
                float textX = gridLeft + gridWidth * 0.5f;
                canvas.drawText(clue, textX, textY, cluePaint);
            }
        }

        // translate and draw grid
        canvas.translate(gridLeft, gridTop);
        // drawGridLines works in grid coordinates with (0,0) at the top-left cell corner. The
        // translation stays in effect after draw returns.
        drawGridLines(canvas);
    }

    /**
     * Draws gridLines only, with current scroll.
     *
     * @param canvas to draw on
     */
    public void drawGridLines(Canvas canvas) {
        final GridDescription gridDescriptor = grid.getDescription();
        final int rows = gridDescriptor.getRows();
        final int cols = gridDescriptor.getColumns();
        final float cellWidth = 30 * scale;
        final float cellHeight = 30 * scale;
        final float gridWidth = cellWidth * cols;
        final float gridHeight = cellHeight * rows;

        // Lines at or beyond the visible width or height are not drawn.
        float maxX = viewWidth - scrollX;
        float maxY = viewHeight - scrollY;

        gridPaint.setColor(colors.gridLineColor);
        float y = cellHeight;
        // Only inner lines are drawn (1 to rows-1). The outer edges come from the border below.
        for (int i = 1; i < rows; i++) {
            canvas.drawLine(0f, y, gridWidth, y, gridPaint);
            y += cellHeight;
            if (y >= maxY) break;
        }
        float x = cellWidth;
        for (int i = 1; i < cols; i++) {
            canvas.drawLine(x, 0f, x, gridHeight, gridPaint);
            x += cellWidth;
            if (x >= maxX) break;
        }

        // draw border
        final float strokeWidth = gridPaint.getStrokeWidth();
        gridPaint.setColor(colors.borderColor);
        // The border is drawn at double width, offset one stroke outward. The width is restored
        // afterwards because the same paint draws the lines.
        gridPaint.setStrokeWidth(2 * strokeWidth);
        canvas.drawRect(-strokeWidth, -strokeWidth, gridWidth + strokeWidth, gridHeight + strokeWidth, gridPaint);
        gridPaint.setStrokeWidth(strokeWidth);
    }

    /**
     * Returns a string describing the renderer's current state.
     *
     * @return A string representing the renderer's current visual state.
     */
    String serialize() {
        // Comma-separated fields in a fixed order. The last three are null markers for grid, view
        // and userAnswers.
        return zoom + "," + dirty + "," + scale + "," + letterOffsetX + "," + letterOffsetY
                + "," + clueBaselineOffset + "," + selectedRow + "," + selectedColumn + "," + across
                + "," + getNullMarker(grid) + "," + getNullMarker(view) + "," + getNullMarker(userAnswers);
    }

    protected char getNullMarker(Object o) {
        // 'Y' for null, 'N' for any other reference.
        return o == null ? 'Y' : 'N';
    }

    /**
     * Returns the scale. Grid baseline is 30 pixels wide squares, displayed scale is <code>30 * getScale()</code>.
     *
     * @return the scale
     */
    public final float getScale() {
        return scale;
    }

    /**
     * Returns the currently managed grid.
     *
     * @return current grid
     */
    public final Board getGrid() {
        return grid;
    }

    /**
     * Returns the height of the grid.
     * Grid dimensions are {@link #getGridWidth()} * {@link #getGridHeight()} including clue.
     *
     * @return grid height
     */
    public float getGridHeight() {
        // A null grid counts as one row. The extra 34 is the 17-pixel margin on both sides.
        // Example: 15 rows, scale 2, no clue gives (450 + 34) * 2 = 968.
        final int rows = grid == null ? 1 : grid.getDescription().getRows();
        return (rows * 30f + 34f) * scale + getClueMargin();
    }

    /**
     * Returns the horizontal scroll.
     *
     * @return horizontal scroll
     */
    public final float getScrollX() {
        return scrollX;
    }

    /**
     * Returns the vertical scroll.
     *
     * @return vertical scroll
     */
    public final float getScrollY() {
        return scrollY;
    }

    /**
     * Returns the {@link  SelectionListener} registered for this renderer.
     *
     * @return the {@link  SelectionListener} instance, or null if none is registered
     */
    public final SelectionListener getSelectionListener() {
        return selectionListener;
    }

    /**
     * Returns the currently selected column.
     *
     * @return the currently selected column, can be -1
     */
    public final int getSelectedColumn() {
        return selectedColumn;
    }

    /**
     * Returns the currently selected row.
     *
     * @return the currently selected row, can be -1
     */
    public final int getSelectedRow() {
        return selectedRow;
    }

    /**
     * Access to currently used color scheme in the renderer.
     *
     * @return current ColorScheme in use
     */
    public final ColorScheme getColors() {
        return colors;
    }

    /**
     * Returns the width of the grid.
     * Grid dimensions are {@link #getGridWidth()} * {@link #getGridHeight()} including clue.
     *
     * @return grid width
     */
    public float getGridWidth() {
        // Same margins as getGridHeight, but with no clue band. A null grid counts as one column.
        final int cols = grid == null ? 1 : grid.getDescription().getColumns();
        return (cols * 30f + 34f) * scale;
    }

    /**
     * Returns the user provided zoom factor.
     *
     * @return current zoom factor.
     */
    public final float getZoom() {
        return zoom;
    }

    /**
     * Clears stored user answers.
     */
    public void clearUserAnswers() {
        userAnswers = null;
    }

    /**
     * Invalidates the view attached to this renderer, forcing it to redraw.
     */
    protected final void invalidateView() {
        this.view.postInvalidate();
    }

    /**
     * Checks if user answers have been saved.
     *
     * @return true if user answers are available for comparison.
     */
    public final boolean hasUserAnswers() {
        return userAnswers != null;
    }

    /**
     * Checks if the current selection direction is across.
     *
     * @return true if the word direction is across, false if down.
     */
    public final boolean isAcross() {
        return across;
    }

    /**
     * Jump to next word.
     */
    protected void jumpToNextWord() {
        // Moves forward from the current cell in the current direction and selects the first cell
        // whose value is a space. If the cursor is not valid, the selection resets to (0,0)
        // across.
        Board.Cursor cursor = grid.newCursor(selectedRow, selectedColumn, across, true);
        if (cursor.isValid()) {
            cursor.step();
            while (cursor.hasNext()) {
                int c = cursor.nextCell();
                if (c == ' ') {
                    onCellSelected(cursor.getRow(), cursor.getCol(), across);
                    break;
                }
            }
        } else {
            onCellSelected(0, 0, true);
        }
    }

    /**
     * Saves the current state of user answers for reference (used to mark errors).
     */
    public void saveUserAnswers() {
        // Cloning the int array keeps the snapshot independent of later edits to the grid.
        userAnswers = grid.getCells().clone();
    }

    /**
     * Updates internal values depending on available resources: letter size, letter/clue positionning, etc
     */
    public void updateLayout() {
        Board newGrid = view.getGrid();
        boolean invalidate = false;

        // A new grid resets the clue. An empty type description counts as no clue.
        if (newGrid != grid) {
            invalidate = true;
            grid = newGrid;
            clue = null;

            if (grid != null) {
                clue = grid.getGridFile().getFileDescription();
                if (clue != null && clue.length() == 0) {
                    clue = null;
                }
            }
        }

        // Sizes are recomputed only after a zoom change or a grid change. Colors below are
        // reapplied on every call, so setColors takes effect at the next updateLayout.
        if (dirty || invalidate) {
            scale = zoom * view.getResources().getDisplayMetrics().density;
            gridPaint.setStrokeWidth(MathUtils.minFloat(1.0f * scale, 1.0f));
            float inset = getLetterInset();
            Rect textBounds = new Rect();
            // Letter size is fitted so a "Q" fits a square of (30 - inset) baseline pixels.
            // Example: inset 4, scale 2 gives a 52 px square.
            BitmapUtils.fitTextSize(letterPaint, "Q", (30f - inset) * scale, (30f - inset) * scale, textBounds);
            letterOffsetX = 0.5f * 30f * scale;
            letterOffsetY = textBounds.height() * 1.06f;

            if (clue != null) {
                cluePaint.setTextSize(5.75f * scale);
                cluePaint.getTextBounds(clue, 0, clue.length(), textBounds);
                // The baseline is half the text height below the middle of a 9.95-baseline-pixel
                // band under the grid, which centres the clue text in that band.
                clueBaselineOffset = 0.5f * (9.950001f * scale + textBounds.height());
            }
            dirty = false;
        }

        // update colors
        letterPaint.setColor(colors.letterColor);
        cluePaint.setColor(colors.letterColor);
        cellPaint.setColor(colors.backgroundColor);
    }

    /**
     * Baseline pixels taken from the cell size when fitting letters. Subclasses override this to
     * change the letter size.
     */
    protected float getLetterInset() {
        return 4.f;
    }

    /**
     * Clears wrong guessed letters (mismatch between {@link #userAnswers} and solution).
     */
    public void clearWrongLetters() {
        // Only cells flagged by isWrong are cleared. Without a snapshot this does nothing.
        if (userAnswers != null) {
            for (int i = 0; i < userAnswers.length; i++) {
                if (isWrong(i)) {
                    grid.setCell(i, ' ');
                }
            }
        }
    }

    public boolean handleKey(int keyCode) {
        // Arrow keys treat no selection as (0,0). Enter toggles direction in place.
        int row = this.selectedRow == -1 ? 0 : this.selectedRow;
        int col = this.selectedColumn == -1 ? 0 : this.selectedColumn;
        int c;
        Board.Cursor cursor = null;

        switch (keyCode) {
            case KeyEvent.KEYCODE_ENTER:
            case KeyEvent.KEYCODE_DPAD_CENTER:
                onCellSelected(selectedRow, selectedColumn, !across);
                return true;

            case KeyEvent.KEYCODE_DPAD_DOWN:
                cursor = grid.newCursor(row, col, false, true);
                break;
            case KeyEvent.KEYCODE_DPAD_UP:
                cursor = grid.newCursor(row, col, false, false);
                break;
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                cursor = grid.newCursor(row, col, true, true);
                break;
            case KeyEvent.KEYCODE_DPAD_LEFT:
                cursor = grid.newCursor(row, col, true, false);
                break;

            // cancel
            case KeyEvent.KEYCODE_ESCAPE:
                onEscape();
                return true;
        }
        // Arrows skip '#' cells. Unhandled keys, and moves that find no non-block cell, return
        // false.
        if (cursor != null) {
            cursor.step();
            while (cursor.hasNext()) {
                c = cursor.nextCell();
                if (c != '#') {
                    onCellSelected(cursor.getRow(), cursor.getCol(), across);
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Handles on-screen keyboard input.
     *
     * @param spec   type of input (letter, destroy, etc.)
     * @param letter letter
     */
    public void handleInput(int spec, int letter) {
        // Input is ignored with no selection or on a block cell. Checking the column alone is
        // enough because row and column are set together.
        if (selectedColumn == -1 || grid.getCellAt(selectedRow, selectedColumn) == '#') {
            return;
        }
        Board.Cursor cursor;
        switch (spec) {
            // Backspace clears the cell, then steps back one cell only if that cell is not a block
            // and the cursor's wrap count is unchanged. Otherwise the selection stays put.
            case 0x2190:
                // special case for backspace
                grid.setCellAt(selectedRow, selectedColumn, ' ');
                grid.checkSolved();
                cursor = grid.newCursor(selectedRow, selectedColumn, across, false);
                cursor.step();
                int startWraps = cursor.getWraps();
                if (cursor.hasNext()
                        && cursor.nextSolution() != '#'
                        && cursor.getWraps() == startWraps) {
                    onCellSelected(cursor.getRow(), cursor.getCol(), across);
                } else {
                    invalidateView();
                }
                break;
            case 0x21B5: // carriage return
            case 0x21BB: // toggle direction
                onCellSelected(selectedRow, selectedColumn, !across);
                break;

            case 0x21B9: // skip
                jumpToNextWord();
                break;
            default:
                grid.setCellAt(selectedRow, selectedColumn, letter);
                grid.checkSolved();
                // navigate to the next empty cell of the word
                cursor = grid.newCursor(selectedRow, selectedColumn, across, true);
                cursor.step();

                // The search stops at a block or a wrap, which leaves the selection on the cell
                // just typed.
                int wraps = cursor.getWraps();
                boolean valid = cursor.hasNext();
                while (valid) {
                    int i = cursor.nextIndex();
                    int c = grid.getSolutionAt(i);
                    if (c != '#' && cursor.getWraps() == wraps) {
                        if (grid.getCell(i) == ' ') {
                            onCellSelected(cursor.getRow(), cursor.getCol(), across);
                            break;
                        }
                        valid = cursor.hasNext();
                    } else {
                        valid = false;
                    }
                }
                invalidateView();
                break;
        }
    }

    /**
     * A cell is wrong only if it is non-empty, differs from the solution and still equals the
     * snapshot. Letters changed after saveUserAnswers are not flagged.
     */
    protected final boolean isWrong(int position) {
        if (userAnswers != null && grid.getCell(position) != ' ') {
            int c = grid.getSolutionAt(position);
            return c != userAnswers[position] && userAnswers[position] == grid.getCell(position);
        }
        return false;
    }

    /**
     * Checks if the grid contains any characters guessed by the user that do not match the solution.
     *
     * @return true if wrong letters are detected.
     */
    public boolean hasWrongLetters() {
        if (userAnswers != null) {
            for (int i = 0; i < userAnswers.length; i++) {
                if (isWrong(i)) {
                    return true;
                }
            }
        }
        return false;
    }

    protected final void setSelection(int row, int column, boolean across) {
        // A -1 in either index clears the whole selection and resets direction to across. The
        // listener is notified before scrolling.
        if (row != -1 && column != -1) {
            selectedColumn = column;
            selectedRow = row;
            this.across = across;
            if (selectionListener != null) {
                selectionListener.onSelectionChanged(row, column, across);
            }
            scrollToSelection();
        } else {
            selectedRow = -1;
            selectedColumn = -1;
            this.across = true;
            if (selectionListener != null) {
                selectionListener.onSelectionCleared();
            }
        }
        invalidateView();
    }

    protected abstract void onCellSelected(int row, int column, boolean across);

    protected abstract void onEscape();

    /**
     * Handles touch events for selection.
     *
     * @param event The MotionEvent.
     * @return true if the event was consumed.
     */
    public boolean handleTouch(MotionEvent event) {
        // Converts to baseline grid coordinates by removing scroll, dividing by scale and
        // subtracting the 17 margin. Example: scale 2, no scroll, x = 94 gives 47 - 17 = 30, which
        // is column 1.
        float x = event.getX() - scrollX;
        float y = event.getY() - scrollY;

        x = x / scale - 7 - 10;
        y = y / scale - 7 - 10;
        if (x >= 0 && y >= 0) {
            int col = (int) (x / 30f);
            int row = (int) (y / 30f);

            GridDescription gridDescriptor = grid.getDescription();
            if (col < gridDescriptor.getColumns() && row < gridDescriptor.getRows()) {
                // Touching the already selected cell toggles direction.
                onCellSelected(row, col, (col == selectedColumn && row == selectedRow) ? !across : across);
                return true;
            }
        }
        // Touches outside the cells, including the margin, call onEscape. The touch is always
        // consumed.
        onEscape();
        return true;
    }

    /**
     * Sets the scroll offset of this view.
     *
     * @param x horizontal scroll
     * @param y vertical scroll
     */
    public final void setScroll(float x, float y) {
        scrollX = x;
        scrollY = y;
    }

    /**
     * Sets the color scheme used by this renderer.
     *
     * @param scheme the color scheme to use
     */
    public final void setColors(ColorScheme scheme) {
        colors = scheme;
    }

    /**
     * Sets the zoom factor for the renderer.
     * <b>Must</b> call {@link #updateLayout()} after setting zoom and view size to have values properly updated.
     *
     * @param zoom zoom factor, a value of 1.0 will make a 30 * 30 pixels cell drawn on the screen
     */
    public final void setZoom(float zoom) {
        // updateLayout recomputes sizes only when the zoom value actually differs. A change stays
        // pending until updateLayout runs.
        dirty |= zoom != this.zoom;
        this.zoom = zoom;
    }

    /**
     * Sets the size of view served by this renderer
     *
     * @param width  width of the view
     * @param height height of the view
     */
    public final void setViewSize(float width, float height) {
        viewHeight = height;
        viewWidth = width;
    }

    /**
     * Set the {@link SelectionListener} to receive selection change notifications.<br/>
     * Passed instance will be held by this renderer, so it <b>must</b> be set to {@code null} from client
     * code once it is no longer needed.
     *
     * @param listener to be notified of selection events
     */
    public final void setSelectionListener(SelectionListener listener) {
        selectionListener = listener;
    }
}
