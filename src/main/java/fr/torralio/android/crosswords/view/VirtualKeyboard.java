/*
 * A View that draws the rows of a KeyboardLayout as rounded keys, turns touches into symbol codes,
 * and reports them to a KeyListener; when transmitTrueKeys is set, hardware key events are passed
 * on the same way. setKeyboardLayout records the longest row and allocates rowOffsets.
 * updateLayout runs again on layout, size and view-size changes, derives key sizes and centers
 * shorter rows; onDraw and the touch hit test both use that key pitch and those offsets.
 * pressedKey holds the highlighted key: touch handlers set and clear it directly, while a hardware
 * key-up clears it later through a delayed handler message.
 */
package fr.torralio.android.crosswords.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.util.AttributeSet;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import app.grid.KeyboardLayout;
import fr.torralio.android.common.BitmapUtils;
import fr.torralio.android.common.CodePointBuffer;
import fr.torralio.android.common.MathUtils;
import fr.torralio.android.common.StringUtils;
import fr.torralio.android.common.ViewLayerUtils;
import fr.torralio.android.crosswords.AppResources;

import java.lang.ref.WeakReference;

/**
 * <p>
 * Virtual keyboard
 * </p>
 */
public class VirtualKeyboard extends View {

	// Keyboard model
	protected KeyboardLayout keyboardLayout;
	/**
	 * Its dimension, multiplied by density, becomes the key height.
	 */
	protected KeySize size = KeySize.MEDIUM;
	protected int maxKeysPerRow;

	protected float density;
	protected float width;
	protected float height;
	protected float keyHeight;
	protected float keyWidth;
	protected float keyGap;
	protected float keyCenterX;
	protected float textBaselineY;
	/**
	 * Left offset of each row, sized by setKeyboardLayout and filled by updateLayout.
	 */
	protected float[] rowOffsets;

	protected Vibrator vibrator;
	protected KeyListener keyListener;
	protected boolean transmitTrueKeys = false;
	protected boolean feedbackEnabled = true;
	// paints
	protected final Paint borderPaint = new Paint();
	protected final Paint textPaint = new Paint();
	protected final Paint pressedPaint = new Paint();
	protected final Paint keyPaint = new Paint();
	//pressed key::
	protected int pressedKey = 0;

	/**
	 * Reused for every key drawn in onDraw.
	 */
	private RectF keyRect = new RectF();

	public interface KeyListener {

		void onKeyPressed(int symbolCode, int keyCode, boolean fromKeyboard);

		void onKeyReleased(int symbolCode, int keyCode, boolean fromKeyboard);

		/**
		 * Called when the pressed keyboard button changes.
		 *
		 * @param symbolCode new symbol code
		 * @param keyCode    key code of the symbol
		 */
		void onKeyChanged(int symbolCode, int keyCode);
	}


	/**
	 * Each constant carries a key height in density-independent units.
	 */
	public enum KeySize {
		SMALL(25),
		MEDIUM(35),
		LARGE(45);

		KeySize(int dimension) {
			this.dimension = dimension;
		}

		@SuppressLint("DefaultLocale")
		public static KeySize parse(String value) {
			value = StringUtils.nullToEmpty(value).toLowerCase();
			if (value.equals("small")) {
				return SMALL;
			}
			if (value.equals("medium")) {
				return MEDIUM;
			}
			return LARGE;
		}

		public int getDimension() {
			return dimension;
		}

		private int dimension;
	}

	public VirtualKeyboard(Context context) {
		super(context);
		init(context);
	}

	public VirtualKeyboard(Context context, AttributeSet attr) {
		super(context, attr);
		init(context);
	}

	public VirtualKeyboard(Context context, AttributeSet attr, int defaultStyle) {
		super(context, attr, defaultStyle);
		init(context);
	}

	private void init(Context context) {

		vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
		density = getResources().getDisplayMetrics().density;
		// Density is applied before dpToPx, which only rounds and keeps at least 1; density 2.5
		// gives 10.
		keyGap = dpToPx(4 * density);

		borderPaint.setColor(0xFF6A696F);
		borderPaint.setStrokeWidth(1);
		borderPaint.setStyle(Paint.Style.STROKE);
		borderPaint.setAntiAlias(true);

		pressedPaint.setStyle(Paint.Style.FILL);
		pressedPaint.setAntiAlias(true);

		keyPaint.setStyle(Paint.Style.FILL);
		keyPaint.setAntiAlias(true);
		keyPaint.setShadowLayer(density, density, density, Color.DKGRAY);
		keyPaint.setColor(0xFFE8E7EC);

		textPaint.setColor(Color.DKGRAY);
		textPaint.setStyle(Paint.Style.FILL);
		textPaint.setTextAlign(Paint.Align.CENTER);
		textPaint.setAntiAlias(true);
		textPaint.setTypeface(AppResources.getBoldFont(context));

		ViewLayerUtils.setLayerTypeForFlags(this, 5);
	}

	public final KeyboardLayout getKeyboardLayout() {
		return keyboardLayout;
	}

	public final KeyListener getOnVirtualKeyListener() {
		return keyListener;
	}

	public final KeySize getSize() {
		return size;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// background
		canvas.drawColor(0x33FFFFFF);
		pressedPaint.setColor(0xFFB0AFB3);
		// Outlines the whole view before the keys are drawn.
		canvas.drawRect(0, 0, width, height, borderPaint);

		// Shifts all keys by half a gap, so the first row and column sit inside the border.
		canvas.translate(keyGap / 2, keyGap / 2);

		// Until a layout is set there are no keys to draw.
		if (keyboardLayout == null)
			return;
		int[][] rows = keyboardLayout.getKeyRows();
		float rowY = 0;
		for (int y = 0; y < rows.length; y++) {
			float rowX = rowOffsets[y];
			int rowLength = rows[y].length;

			for (int x = 0; x < rowLength; x++) {
				boolean pressed = (pressedKey == rows[y][x]);

				float offset = 0;
				if (pressed) {
					// Pressed keys and their labels are shifted down and right by at least one
					// pixel.
					offset = dpToPx(0.5f * density);
				}

				keyRect.set(rowX, rowY, rowX + keyWidth, rowY + keyHeight);
				if (pressed) {
					keyRect.offset(offset, offset);
				}
				canvas.drawRoundRect(keyRect, 3.0f, 3.0f, pressed ? pressedPaint : keyPaint);
				canvas.drawRoundRect(keyRect, 3.0f, 3.0f, borderPaint);
				int charCount = CodePointBuffer.codePointToChars(rows[y][x]);
				canvas.drawText(CodePointBuffer.getBuffer(), 0, charCount, rowX + keyCenterX + offset, rowY + textBaselineY + offset, textPaint);

				// The horizontal pitch is keyWidth + keyGap, the same pitch used by the touch hit
				// test.
				rowX += keyWidth + keyGap;
			}

			rowY += keyHeight + keyGap;
		}

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Hardware keys are forwarded only if the layout has the symbol, without vibration, and
		// with fromKeyboard false.
		if (transmitTrueKeys) {
			int symbol;
			if (keyCode == KeyEvent.KEYCODE_DEL) {
				// delete is sent as the left arrow symbol
				symbol = 8592;
			} else {
				symbol = KeyboardLayout.toSymbolCode(event.getUnicodeChar());

			}
			if (keyboardLayout.hasKey(symbol)) {
				dispatchKey(symbol, false, false);
				return true;
			}
			return false;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		if (transmitTrueKeys) {
			int symbol;
			if (keyCode == KeyEvent.KEYCODE_DEL) {
				// delete is sent as the left arrow symbol
				symbol = 8592;
			} else {
				symbol = KeyboardLayout.toSymbolCode(event.getUnicodeChar());
			}
			if (keyboardLayout.hasKey(symbol)) {
				if (keyListener != null) {
					keyListener.onKeyReleased(symbol, KeyboardLayout.fromSymbolCode(symbol), false);
				}
				// Keeps the highlight visible for at least 100 ms from key-down: a 30 ms press
				// stays highlighted 70 ms more, and a press of 100 ms or longer clears at once.
				int delay = MathUtils.clampInt(100 - (int) (event.getEventTime() - event.getDownTime()), 0, 100);
				handler.sendMessageDelayed(handler.obtainMessage(MSG_UNPRESS), delay);
				return true;
			}
			return false;
		}
		return super.onKeyUp(keyCode, event);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = MeasureSpec.getSize(widthMeasureSpec);
		// Before a layout is set, updateLayout skips sizing and keyHeight is still 0, so the
		// height is three key gaps.
		int rows = (keyboardLayout != null ? keyboardLayout.getKeyRows().length : 3);
		setMeasuredDimension(width, (int) ((keyHeight + keyGap) * rows));
	}

	@Override
	protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
		super.onSizeChanged(width, height, oldWidth, oldHeight);
		this.width = width;
		this.height = height;
		// The new width changes key widths and row offsets, so layout is recomputed.
		updateLayout();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_MOVE:
				break;
			default:
				return super.onTouchEvent(event);
		}
		int[][] rows = keyboardLayout.getKeyRows();
		// Hit test by row pitch: a gap belongs to the key before it. Touches past the last row hit
		// no key.
		int y = (int) (event.getY() / (keyHeight + keyGap));
		if (y >= 0 && y < rows.length) {
			// Subtracts the row's centering offset before dividing by the key pitch.
			int x = (int) ((event.getX() - rowOffsets[y]) / (keyWidth + keyGap));
			if (x >= 0 && x < rows[y].length) {
				switch (event.getAction()) {
					case MotionEvent.ACTION_DOWN:
						// Down presses with optional vibration, move only moves the highlight, and
						// up releases the key under the finger.
						dispatchKey(rows[y][x], feedbackEnabled, true);
						break;
					case MotionEvent.ACTION_UP:
						releaseKey(rows[y][x], true);
						break;
					case MotionEvent.ACTION_MOVE:
						pressKey(rows[y][x]);
				}
			}
		}
		// Lifted off the keys, the finger releases the key it last pressed.
		if (event.getAction() == MotionEvent.ACTION_UP && pressedKey != 0)
			releaseKey(pressedKey, true);
		return true;
	}


	public final void setFeedbackEnabled(boolean value) {
		feedbackEnabled = value;
	}

	public final void setKeyboardLayout(KeyboardLayout value) {
		keyboardLayout = value;
		maxKeysPerRow = 0;
		// maxKeysPerRow becomes the length of the longest row, and updateLayout sizes every key
		// from it.
		int[][] rows = value.getKeyRows();
		rowOffsets = new float[rows.length];
		for (int y = 0; y < rows.length; y++) {
			int rowLength = rows[y].length;
			if (rowLength > maxKeysPerRow) {
				maxKeysPerRow = rowLength;
			}
		}

		updateLayout();
	}

	public final void setOnVirtualKeyListener(KeyListener value) {
		keyListener = value;
	}

	public final void setSize(KeySize value) {
		size = value;
		updateLayout();
		// The measured height depends on the key size, so a new measure pass is requested.
		requestLayout();
	}

	public final void setTransmitTrueKeys(boolean value) {
		transmitTrueKeys = value;
	}

	private static float dpToPx(float dp) {
		return MathUtils.maxInt(1, MathUtils.roundToInt(dp));
	}

	private void updateLayout() {
		// Does nothing until a layout with at least one key in a row is set.
		if (maxKeysPerRow > 0) {
			keyHeight = size.getDimension() * density;
			keyGap = dpToPx(4 * density);
			// One gap per key in the longest row is taken out of the width. Example: width 1000,
			// 10 keys, gap 10 gives (1000 - 100) / 10 = 90.
			keyWidth = (width - maxKeysPerRow * keyGap) / maxKeysPerRow;

			Rect bounds = new Rect();
			// Sizes the label font so "Q" fits in 70% of a key, then centers its baseline
			// vertically.
			BitmapUtils.fitTextSize(textPaint, "Q", keyWidth * 0.7f, keyHeight * 0.7f, bounds);
			keyCenterX = keyWidth / 2;
			textBaselineY = (keyHeight + bounds.height()) / 2;

			int[][] rows = keyboardLayout.getKeyRows();
			for (int y = 0; y < rows.length; y++) {
				int rowLength = rows[y].length;
				if (rowLength == maxKeysPerRow) {
					rowOffsets[y] = 0;
				} else {
					// Shorter rows are centered: continuing the example, a 9-key row gets (1000 -
					// 9 * 100) / 2 = 50.
					rowOffsets[y] = (width - rowLength * (keyWidth + keyGap)) / 2;
				}
			}

			postInvalidate();
		}

	}

	/**
	 * Notifies onKeyChanged only when the finger moves onto a different key.
	 */
	protected void pressKey(int symbolCode) {
		if (symbolCode != pressedKey) {
			if (keyListener != null) {
				keyListener.onKeyChanged(symbolCode, KeyboardLayout.fromSymbolCode(symbolCode));
			}

			pressedKey = symbolCode;
			postInvalidate();
		}
	}

	/**
	 * Records the key as pressed and, when feedback is on, vibrates for 33 ms; vibration errors
	 * are logged and do not stop the key press.
	 */
	protected void dispatchKey(int symbolCode, boolean feedback, boolean fromKeyboard) {
		if (keyListener != null) {
			keyListener.onKeyPressed(symbolCode, KeyboardLayout.fromSymbolCode(symbolCode), fromKeyboard);
		}

		pressedKey = symbolCode;
		postInvalidate();

		if (feedback && vibrator != null) {
			try {
				vibrator.vibrate(33);
			} catch (Exception e) {
				Log.d("NGHS_CW", "", e);
			}
		}
	}

	/**
	 * Clears the highlight right away; hardware key-ups use the delayed message instead.
	 */
	protected void releaseKey(int symbolCode, boolean fromKeyboard) {
		if (keyListener != null) {
			keyListener.onKeyReleased(symbolCode, KeyboardLayout.fromSymbolCode(symbolCode), fromKeyboard);
		}

		pressedKey = 0;
		postInvalidate();
	}

	private static final int MSG_UNPRESS = 2;
	private Handler handler = new KeyboardHandler(this);

	/**
	 * Holds the view through a WeakReference, so a queued unpress arriving after the view is gone
	 * is ignored.
	 */
	private static class KeyboardHandler extends Handler {
		public KeyboardHandler(VirtualKeyboard keyboard) {
			keyboardRef = new WeakReference<VirtualKeyboard>(keyboard);
		}

		@Override
		public void handleMessage(Message msg) {
			VirtualKeyboard keyboard = keyboardRef.get();
			if (keyboard == null) {
				return;
			}
			switch (msg.what) {
				case MSG_UNPRESS:
					keyboard.pressedKey = 0;
					keyboard.postInvalidate();
					break;
			}

			super.handleMessage(msg);
		}

		WeakReference<VirtualKeyboard> keyboardRef;
	}
}
