/*
 * Shows a Board through a renderer chosen by grid type, and turns touch, pinch, double-tap and key
 * input into zoom, scroll, selection and letters. updateLayout is the central step: it rebuilds
 * the renderer when the grid id changes, passes on the view size, and recomputes the lowest
 * allowed zoom. minZoom holds a mode as well as a bound: 0 means recompute and snap the zoom to
 * it, -1 means recompute and only raise the zoom, and a positive value is a fixed lower limit.
 * Most public methods do nothing or return a default until a renderer exists. If drawing throws,
 * the view shows a toast, sends an error report and finishes its activity.
 */
package fr.torralio.android.crosswords.view;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.os.Build;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Toast;

import app.grid.Board;
import fr.torralio.android.common.MathUtils;
import fr.torralio.android.common.TwoFingerScaleDetector;
import fr.torralio.android.crosswords.R;
import fr.torralio.android.crosswords.report.ErrorReporter;

public class GridView extends View {
	
	/**
	 * These are the double-tap cycle stops: the 0 entry is clamped up to minZoom, so it acts as
	 * the fit-to-view level, and 3.6 matches the upper clamp in setZoomFactor.
	 */
	public static final float[] zoomLevels = { 0, 2.16f, 3.6f };

	protected Board grid;
	BaseGridRenderer renderer;
	TwoFingerScaleDetector scaleDetector;
	GestureDetector gestureDetector;

	/**
	 * The grid's size in pixels at the current zoom, as reported by the renderer after each
	 * layout.
	 */
	private float contentWidth = 0;
	private float contentHeight;
	/**
	 * Set in onSizeChanged, and 0 until the first size is known, which stops the minZoom
	 * calculation.
	 */
	private float viewWidth = 0;
	private float viewHeight;
	float minZoom = 1.0f;

	/**
	 * Clears the saved answers as well as the wrong-letter marks.
	 */
	public final void clearWrongLetters() {
		if (renderer != null) {
			renderer.clearWrongLetters();
			renderer.clearUserAnswers();
		}
	}

	public void resetZoomLimit() {
		// The next updateLayout recomputes the limit and sets the zoom exactly to it.
		minZoom = 0;
	}
	
	public void updateLayout() {
		// The old renderer's colors, zoom and selection listener carry over, so switching grids
		// keeps the look and the callbacks.
		if (renderer == null || renderer.getGrid().getId() != grid.getId()) {

			BaseGridRenderer newRenderer = GridRendererFactory.create(grid
					.getGridType(), this);
			if (renderer != null) {
				newRenderer.setColors(renderer.getColors());
				newRenderer.setZoom(renderer.getZoom());
				newRenderer.setSelectionListener(renderer.getSelectionListener());
				
			}
			renderer = newRenderer;
			// A new grid gets a fresh limit and a snapped zoom.
			minZoom = 0;

		}
		renderer.setViewSize(viewWidth, viewHeight);
		renderer.updateLayout();
		contentWidth = renderer.getGridWidth();
		contentHeight = renderer.getGridHeight();

		if (minZoom <= 0 && contentWidth != 0 && viewWidth != 0) {
			boolean onlyRaise = (minZoom == -1);
			// Example: zoom 1, view 1000x1600 and content 500x500 give ratios 2 and 3.2, so 3.2;
			// if getScale() is 1 and the grid is 9 wide, the second term is 1*20*10/500 = 0.4, so
			// minZoom is 0.4.
			minZoom = MathUtils.minFloat(
							renderer.getZoom() * MathUtils.maxFloat(viewWidth
									/ contentWidth, viewHeight / contentHeight),
							renderer.getScale()
									* 20
									* (grid.getWidth() + 1)
									/ contentWidth);

			// In mode 0 any different zoom is snapped to the limit; in mode -1 a zoom of 2 with a
			// new limit of 0.4 is kept, while 0.3 would be raised.
			if (!onlyRaise && renderer.getZoom() != minZoom || onlyRaise
					&& renderer.getZoom() < minZoom) {
				renderer.setZoom(minZoom);
				renderer.updateLayout();
			}
		}

		// postInvalidate is used rather than invalidate, so this may be called from any thread.
		postInvalidate();
	}

	public final Board getGrid() {
		return grid;
	}

	public final SelectionListener getOnSelectionChangedListener() {
		return renderer == null ? null : renderer.getSelectionListener();
	}

	public final int getSelectedCol() {
		return renderer == null ? -1 : renderer.getSelectedColumn();
	}

	public final int getSelectedRow() {
		return renderer == null ? -1 : renderer.getSelectedRow();
	}

	public final ColorScheme getTheme() {
		return renderer == null ? null : renderer.getColors();
	}

	public final float getZoomFactor() {
		// Without a renderer this may return the mode value 0 or -1 instead of a real zoom.
		return renderer == null ? minZoom : renderer.getZoom();
	}

	public GridView(Context context) {

		super(context);
		initListeners(context);
	}

	@Override
	protected void onConfigurationChanged(Configuration newConfig) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO)
			resetZoomLimit();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		try {
			// A null renderer also lands in the handler, and the report then records rd=null.
			renderer.draw(canvas);
		} catch (Throwable ex) {

			Context ctx = getContext();
			try {
				Toast.makeText(ctx, R.string.unexpected_err, Toast.LENGTH_LONG)
						.show();
			} catch (Throwable ignore) {
			}
			ErrorReporter er = new ErrorReporter("gvdr2");
			try{
				er.addException("ex", ex);
				if (renderer == null)
					er.addField("rd", "null");
				else {
					er.addField("rd", renderer.getClass().getName());
					er.addField("db", renderer.serialize());
				}
				if (grid == null)
					er.addField("gd", "null");
				else {
					er.addField("gd", grid.getId() + "/" + grid.getGridFile().getGridSetName() + "v" + grid.getGridFile().getSequence());
					er.addField("tp", grid.getGridType());
				}
				er.addField("sz", viewWidth+"x"+viewHeight);
				er.addField("mz", minZoom);
			} catch (Throwable ex2) {
				er.addField("ex2", ex2.getClass().getName() + "/" + ex2.getMessage());
			}
			er.send(ctx);
			
			if (ctx instanceof Activity)
				((Activity) ctx).finish();
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent msg) {
		if (renderer != null && renderer.handleKey(keyCode))
			return true;
		return super.onKeyDown(keyCode, msg);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Takes the full offered size whatever the measure mode.
		setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec),
				MeasureSpec.getSize(heightMeasureSpec));
	}

	public void handleInput(int spec, int letter) {
		if (renderer != null) {
			renderer.handleInput(spec, letter);
		}
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		viewWidth = w;
		viewHeight = h;
		// A fixed limit becomes mode -1, so after a resize the limit is recomputed but the user's
		// zoom is only raised when it falls below it.
		if (minZoom > 0)
			minZoom = -1;
		updateLayout();
	}
	
	/**
	 * This returns true only when marking is requested and wrong letters remain. In that case the
	 * saved answers stay shown. Answers are saved only while the grid has unsolved cells.
	 */
	public final boolean markWrongLetters(boolean mark) {
		if (renderer != null) {
			
			// Clearing first means a call with mark false just removes the saved answers.
			renderer.clearUserAnswers();

			if (mark) {

				if (grid.countUnsolved(true,false) > 0)
					renderer.saveUserAnswers();

				if (renderer.hasWrongLetters())
					return true;
				else
					renderer.clearUserAnswers();
			}
		}
		return false;
	}

	public final boolean hasMarkedWrongLetters() {
		return renderer != null && renderer.hasWrongLetters();
	}
	
	public final boolean isAcross() {
		return renderer == null ? false : renderer.isAcross();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {

		scaleDetector.onTouchEvent(event);
		// One-finger gestures reach the gesture detector only while no pinch is in progress.
		if (!scaleDetector.isInProgress() && event.getPointerCount() == 1)
			gestureDetector.onTouchEvent(event);

		// Always consumes the event, so touches never pass to parent views.
		return true;
	}

	public final void setGrid(Board grid) {
		this.grid = grid;
		updateLayout();
	}

	public final void setNDokuDrafModeEnabled(boolean enable) {
		if (renderer != null && renderer instanceof ExtendedGridRenderer)
			((ExtendedGridRenderer) renderer).setInsertMode(enable);
	}

	public final void setNDokuSelectionDependenciesHighlighted(boolean enable) {
		if (renderer != null
				&& renderer instanceof ExtendedGridRenderer)
			((ExtendedGridRenderer) renderer)
					.setSecondaryHighlight(enable);
	}

	public final void setOnSelectionChangedListener(SelectionListener l) {
		if (renderer != null)
			renderer.setSelectionListener(l);
	}

	public final void setTheme(ColorScheme theme) {
		if (renderer != null)
			renderer.setColors(theme);
	}

	public final void setZoomFactor(float value) {
		if (renderer != null) {
			// The zoom is kept between minZoom and 3.6, and updateLayout then resizes the content.
			renderer.setZoom(MathUtils.clampFloat(value, minZoom, 3.6f));
			updateLayout();
		}
	}

	private void initListeners(Context ctx) {

		setKeepScreenOn(true);

		this.scaleDetector = new TwoFingerScaleDetector(ctx,
				new TwoFingerScaleDetector.OnScaleGestureListener() {

					public boolean onScale(TwoFingerScaleDetector detector) {
						setZoomFactor(renderer.getZoom()
								* detector.getScaleFactor());
						// Panning by 0 brings the scroll back within bounds after the content size
						// changes.
						panBy(0, 0);
						return true;
					}

					public boolean onScaleBegin(TwoFingerScaleDetector detector) {
						return true;
					}

					public void onScaleEnd(TwoFingerScaleDetector detector) {
					}

				});

		gestureDetector = new GestureDetector(ctx,
				new GestureDetector.OnGestureListener() {

					public boolean onScroll(MotionEvent e1, MotionEvent e2,
							float dx, float dy) {
						panBy(-dx, -dy);
						return true;
					}

					public boolean onSingleTapUp(MotionEvent evt) {
						return renderer == null ? false : renderer
								.handleTouch(evt);
					}

					public void onShowPress(MotionEvent e) {}
					
					public void onLongPress(MotionEvent e) {}

					public boolean onFling(MotionEvent e1, MotionEvent e2,
							float velocityX, float velocityY) {
						return false;
					}

					public boolean onDown(MotionEvent e) {
						return false;
					}

				});
		// With long press disabled, holding a finger still lets the view scroll.
		gestureDetector.setIsLongpressEnabled(false);
		
		gestureDetector.setOnDoubleTapListener(new GestureDetector.OnDoubleTapListener() {
			
			@Override
			public boolean onSingleTapConfirmed(MotionEvent e) {
				return false;
			}
			
			@Override
			public boolean onDoubleTapEvent(MotionEvent e) {
				return false;
			}
			
			@Override
			public boolean onDoubleTap(MotionEvent e) {
				if (renderer != null) {

					// Move to the zoom level following the closest one, wrapping around
					float zoom = renderer.getZoom(), diff, bestDiff = Float.POSITIVE_INFINITY;
					int value = 0;
					for (byte i = 0; i < zoomLevels.length; i++) {
						// Example: zoom 2.2 and minZoom 1.5 give differences 0.7, 0.04 and 1.4, so
						// 2.16 is closest and the next stop is 3.6; from 3.6 the index wraps to 0,
						// which clamps to minZoom.
						diff = MathUtils.absFloat(MathUtils.maxFloat(zoomLevels[i], minZoom) - zoom);
						if (diff < bestDiff) {
							value = i;
							bestDiff = diff;
						}
					}
					if(++value == zoomLevels.length)
						value = 0;

					setZoomFactor(zoomLevels[value]);
					panBy(0, 0);
					return true;
				}
				return false;
			}
		});
	}

	public GridView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initListeners(context);
	}

	public GridView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initListeners(context);
	}

	protected final void panBy(float dx, float dy) {
		// Content smaller than the view is pinned to 0; otherwise the offset stays between view -
		// content and 0, so with view 1000, content 1500, scroll -200 and dx -400, -600 is clamped
		// to -500.
		float	xx = viewWidth > contentWidth ? 0 : MathUtils.clampFloat(
								renderer.getScrollX() + dx, viewWidth
										- contentWidth, 0),
				yy = viewHeight > contentHeight ? 0 : MathUtils.clampFloat(
								renderer.getScrollY() + dy, viewHeight
										- contentHeight, 0);
		renderer.setScroll(xx, yy);
		updateLayout();
	}
}
