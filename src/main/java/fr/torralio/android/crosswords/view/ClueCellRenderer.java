/*
 * Draws an arrow-word grid: each WALL cell is filled as a clue cell holding one or two stacked
 * blocks of clue text, split by a separator line, plus arrowheads that point toward the answer,
 * and every other non-empty cell shows its letter. updateLayout must run before drawGridLines,
 * because drawing reads the line height, text offsets, fitted text size and arrow path it computes
 * when the renderer is dirty. The text size is fitted to the widest clue string, found once by
 * findWidestText and cached. drawGridLines visits cells in row-major order, draws only those near
 * the scrolled viewport, and calls drawHighlights before and the superclass grid lines after.
 */
package fr.torralio.android.crosswords.view;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;

import app.grid.ArrowWordGrid;
import app.grid.Board;
import app.grid.WordClue;
import fr.torralio.android.common.BitmapUtils;
import fr.torralio.android.common.CodePointBuffer;
import fr.torralio.android.common.MathUtils;
import fr.torralio.android.crosswords.AppResources;

/**
 * <p>
 * Renderer used for clue cell
 * </p>
 */
public class ClueCellRenderer extends WordSelectionGrid {

	/**
	 * Cached by findWidestText on its first call with a grid. Later grid changes are not
	 * measured again.
	 */
	protected String widestText = null;


	/**
	 * Text is center-aligned, so drawClueLines passes the cell's horizontal middle as the x
	 * coordinate.
	 */
	protected Paint clueTextPaint = new Paint();
	// paint for cell background
	protected Paint clueCellPaint = new Paint();

	// number dimensions
	protected float textOffsetX;
	/**
	 * Height of the fitted text bounds plus one scaled unit; it places the first baseline and the
	 * separator line.
	 */
	protected float firstLineOffset;
	/**
	 * Set to 24 * scale / 5, so five lines take 24 of the cell's 30 scaled units; at scale 1 this
	 * is 4.8.
	 */
	protected float lineHeight;

	/**
	 * Arrow fields are rebuilt by updateLayout and read only by drawArrows.
	 */
	protected Paint arrowPaint = new Paint();
	protected float arrowOffset;
	protected Path arrowPath;

	/**
	 * Sets the fixed paint styles; colors are applied later by updateLayout.
	 */
	public ClueCellRenderer(GridView view) {
		super(view);
		clueTextPaint.setStyle(Paint.Style.FILL);
		clueTextPaint.setAntiAlias(true);
		clueTextPaint.setTypeface(AppResources.getBookTypeface(view.getContext()));
		clueTextPaint.setTextAlign(Paint.Align.CENTER);

		clueCellPaint.setStyle(Paint.Style.FILL);
		clueCellPaint.setAntiAlias(false);

		arrowPaint.setStyle(Paint.Style.FILL_AND_STROKE);
		arrowPaint.setAntiAlias(true);
	}

	@Override
	protected float getLetterInset() {
		return 5;
	}

	@Override
	public void drawGridLines(Canvas canvas) {
		int width = grid.getDescription().getColumns();
		float cellWidth = 30 * scale;
		float cellHeight = 30 * scale;
		// A cell is drawn only if its left edge lies within two cell widths left of the viewport,
		// so cells partly scrolled off still appear.
		float minX = -cellWidth * 2 - this.scrollX;
		float maxX = this.viewWidth - this.scrollX;
		float minY = -cellWidth * 2 - this.scrollY;
		float maxY = this.viewHeight - this.scrollY;
		float arrowLength = scale * 0.5f;
		int x = 0;
		float left = 0;
		float top = 0;
		int[] cells = grid.getCells();
		WordClue[] arrows = ((ArrowWordGrid) grid).getArrows();

		gridPaint.setColor(colors.gridLineColor);

		drawHighlights(canvas);

		for (int i = 0; i < cells.length; i++) {
			if (top > minY && left > minX && left < maxX) {
				// WALL marks a clue cell, 32 an empty one
				if (cells[i] == Board.WALL) {
					String[] clues = arrows[i].getWordParts();
					// With a single part, lines stays null and the one block of clue text is
					// centered in the whole cell height.
					String[] lines = (arrows[i].getPartCount() == 1 ? null : arrows[i].getClueParts());
					float right = left + cellWidth;
					float bottom = top + cellHeight;
					canvas.drawRect(left, top, right, bottom, clueCellPaint);
					if (lines == null) {
						drawClueLines(canvas, clues, left, top, cellHeight);
					} else {
						// Places the separator just under the first block, with both blocks
						// centered as one stack; the stroke width cancels out. Example at scale 1
						// with two clue lines and one line below: top + (30 - 14.4) / 2 +
						// firstLineOffset + 4.8 = top + 12.6 + firstLineOffset.
						float separator = top + (cellHeight - (
								(clues.length + lines.length) * lineHeight + gridPaint.getStrokeWidth() * 2)) / 2 + firstLineOffset +
								(clues.length - 1) * lineHeight + gridPaint.getStrokeWidth();
						canvas.drawLine(left, separator, right, separator, gridPaint);
						drawClueLines(canvas, clues, left, top, separator - top);
						drawClueLines(canvas, lines, left, separator, bottom - separator);
					}
					// Width and height are padded by half a scaled unit, so arrows start just past
					// the cell's right and bottom edges.
					drawArrows(canvas, arrows[i].getFlags(), left, top, cellWidth + arrowLength, cellHeight + arrowLength);
				} else if (cells[i] != 32) {
					int charCount = CodePointBuffer.codePointToChars(cells[i]);
					canvas.drawText(CodePointBuffer.getBuffer(), 0, charCount, left + letterOffsetX, top + letterOffsetY, letterPaint);
				}
			}

			x++;
			left += cellWidth;
			if (x >= width) {
				top += cellHeight;
				// Rows are laid out downward, so once a row starts below the viewport no later
				// cell can be visible.
				if (top > maxY) {
					break;
				}
				x = 0;
				left = 0;
			}
		}

		super.drawGridLines(canvas);
	}

	@Override
	String serialize() {
		// Appends this renderer's layout values after the superclass string, using "|" and then
		// commas; the path enters only through getNullMarker.
		return super.serialize() + "|" +
				textOffsetX + ',' +
				firstLineOffset + ',' +
				lineHeight + ',' +
				widestText + ',' +
				// arrowPath
				getNullMarker(arrowPath) + ',' +
				// arrowoffset
				arrowOffset;
	}

    @Override
	public void updateLayout() {
        // Captured before super.updateLayout runs, so the sizing branch below follows the flag as
        // it was on entry.
        boolean dirty = this.dirty;
        super.updateLayout();

		clueCellPaint.setColor(colors.clueCellColor);
		clueTextPaint.setColor(colors.clueTextColor);
		arrowPaint.setColor(colors.arrowColor);

        if (dirty) {
            Rect bounds = new Rect();
            lineHeight = 24 * scale / 5;
            // Fits clueTextPaint so the widest clue string spans at most 26 scaled units and one
            // line height; bounds is read afterwards for firstLineOffset.
            BitmapUtils.fitTextSize(clueTextPaint, this.findWidestText(), scale * 26, lineHeight, bounds);
            textOffsetX = 30 * scale / 2;
            firstLineOffset = bounds.height() + scale * 1;

            // Triangle (0,0), (4s,0), (2s,3s), shifted left by 2s so its base is centered on the
            // origin and its tip points down; rotate(270) turns the tip to the right.
            arrowPath = new Path();
            arrowPath.lineTo(4 * scale, 0);
            arrowPath.lineTo(2 * scale, 3 * scale);
            arrowPath.close();
            arrowPath.offset(-2 * scale, 0);
            // Capped at 1: scale 2 gives 1, scale 0.5 gives 0.75.
            arrowOffset = MathUtils.minFloat(1f, scale * 1.5f);

            arrowPaint.setStrokeWidth(1);
        }
	}

	/**
	 * Measures every word part, and clue parts when there are two parts, with a fixed size-10
	 * paint in the same typeface, so widths compare apart from the current size. If the grid is
	 * null or holds no parts, the result stays null and the scan runs again on the next call.
	 */
	private String findWidestText() {
		if (widestText == null) {
			if (grid != null) {
				// search for biggest text to calibrate size
				Paint testPaint = new Paint();
				testPaint.setAntiAlias(false);
				testPaint.setTypeface(clueTextPaint.getTypeface());
				testPaint.setTextSize(10);

				float maxWidth = 0;
				WordClue[] arrows = ((ArrowWordGrid) grid).getArrows();
				for (WordClue arrow : arrows) {
					if (arrow != null) {
						for (String part : arrow.getWordParts()) {
							float width = testPaint.measureText(part);
							if (width > maxWidth) {
								widestText = part;
								maxWidth = width;
							}
						}
						if (arrow.getPartCount() == 2) {
							for (String part : arrow.getClueParts()) {
								float width = testPaint.measureText(part);
								if (width > maxWidth) {
									widestText = part;
									maxWidth = width;
								}
							}
						}
					}
				}
			}
		}

		return widestText;
	}

	/**
	 * Flags 2, 1, 0x10 and 0x20 are checked in that order and only the first set one is drawn; 4
	 * and 8 form a second chain. A cell can therefore show up to two arrows.
	 */
	private void drawArrows(Canvas canvas, byte flags, float left, float top, float cellWidth, float cellHeight) {
		// Short line rightward from the padded right edge, then a downward head at its end.
		if ((flags & 2) != 0) {
			float arrowLeft = left + cellWidth;
			float arrowRight = arrowLeft + 4 * scale;
			float arrowY = top + arrowOffset;
			canvas.drawLine(arrowLeft, arrowY, arrowRight, arrowY, arrowPaint);
			canvas.save();
			canvas.translate(arrowRight, arrowY);
			canvas.drawPath(arrowPath, arrowPaint);
			canvas.restore();
		} else if ((flags & 1) != 0) {
			canvas.save();
			canvas.translate(left + cellWidth, top + 6 * scale);
			canvas.rotate(270);
			canvas.drawPath(arrowPath, arrowPaint);
			canvas.restore();
		} else if ((flags & 0x10) != 0) {
			float arrowX = left - 4 * scale;
			float arrowY = top + arrowOffset;
			canvas.drawLine(left, arrowY, arrowX, arrowY, arrowPaint);
			canvas.save();
			canvas.translate(arrowX, arrowY);
			canvas.drawPath(arrowPath, arrowPaint);
			canvas.restore();
		} else if ((flags & 0x20) != 0) {
			float arrowX = left + arrowOffset;
			float arrowY = top - 4 * scale;
			canvas.drawLine(arrowX, top, arrowX, arrowY, arrowPaint);
			canvas.save();
			canvas.translate(arrowX, arrowY);
			canvas.rotate(270);
			canvas.drawPath(arrowPath, arrowPaint);
			canvas.restore();
		}

		// Downward head centered under the padded bottom edge.
		if ((flags & 4) != 0) {
			canvas.save();
			canvas.translate(left + cellWidth / 2, top + cellHeight);
			canvas.drawPath(arrowPath, arrowPaint);
			canvas.restore();
		} else if ((flags & 8) != 0) {
			left = left + arrowOffset;
			top = top + cellHeight;
			float arrowBottom = top + 4 * scale;
			canvas.drawLine(left, top, left, arrowBottom, arrowPaint);
			canvas.save();
			canvas.translate(left, arrowBottom);
			canvas.rotate(270);
			canvas.drawPath(arrowPath, arrowPaint);
			canvas.restore();
		}
	}



	// draw clue text on lines
	private void drawClueLines(Canvas canvas, String[] lines, float left, float top, float height) {
		// Centers the block of lines.length * lineHeight in the given height, then moves down by
		// 0.75 of firstLineOffset to reach the first baseline.
		top = top + (height - lines.length * lineHeight) / 2 + firstLineOffset * 0.75f;
		left += textOffsetX;
		for (String line : lines) {
			canvas.drawText(line, left, top, clueTextPaint);
			top += lineHeight;
		}
	}
}
