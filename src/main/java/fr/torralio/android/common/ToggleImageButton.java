package fr.torralio.android.common;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.os.Vibrator;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Checkable;

/**
 * A toggle drawn as a rounded rectangle with an image centred inside it. It flips state on touch
 * release and reports each real change to a single listener.
 */
public class ToggleImageButton extends View implements Checkable {

    private Bitmap sourceBitmap;

    private Bitmap scaledBitmap;

    protected float viewWidth;
    protected float viewHeight;
    protected float bitmapX;
    protected float bitmapY;
    protected float density;

    private RectF bounds = new RectF();

    /**
     * These paints are static, so every instance draws with the same objects, and changing one
     * here affects all buttons.
     */
    protected static final Paint strokePaint = new Paint();
    protected static final Paint fillPaint = new Paint();
    protected static final Paint checkedPaint = new Paint();

    private boolean checked = false;

    private OnCheckedChangeListener listener = null;

    public ToggleImageButton(Context context) {
        super(context);
        init(context);
    }

    public ToggleImageButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    public ToggleImageButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(final Context context) {
        density = getResources().getDisplayMetrics().density;
        // Locking on fillPaint keeps two buttons being built at once from setting up the shared
        // paints together. fillPaint's colour marks that setup has already run, so the shadow uses
        // the density of the first button created.
        synchronized (fillPaint) {
            // The shared paints are set up only once
            if (fillPaint.getColor() != 0xff213c45) {
                fillPaint.setStyle(Style.FILL);
                fillPaint.setAntiAlias(true);
                fillPaint.setShadowLayer(density, density, density, Color.DKGRAY);
                fillPaint.setColor(0xff213c45);

                checkedPaint.setStyle(Style.FILL);
                checkedPaint.setColor(0xffb0afb3);
                checkedPaint.setAntiAlias(true);

                strokePaint.setColor(0xff6a696f);
                strokePaint.setStrokeWidth(1);
                strokePaint.setStyle(Style.STROKE);
                strokePaint.setAntiAlias(true);
            }
        }
        // Flags 5 set bits 4 and 1. Bit 4 takes precedence, so the view gets a hardware layer from
        // SDK 18 and a software layer below that.
        ViewLayerUtils.setLayerTypeForFlags(this, 5);
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        postInvalidate();
    }

    /**
     * <p>Returns the image bitmap or null if the image bitmap has not been set.</p>
     *
     * @return The bitmap data or null.
     */
    public final Bitmap getBitmap() {
        return sourceBitmap;
    }

    /**
     * Returns the registered callback used to react to selection changes.
     *
     * @return The callback used to react to selection changes.
     */
    public final OnCheckedChangeListener getOnCheckedChangeListener() {
        return listener;
    }

    @Override
    public boolean isChecked() {
        return checked;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // When checked, everything drawn after this point is shifted by 0.8 dp, at least 1 px, to
        // look pressed. For example, density 2 gives 1.6, which rounds to a 2 px shift.
        if (isChecked()) {
            checkedPaint.setColor(0xffb0afb3);
            float xy = roundToMinPixel(0.8f * density);
            canvas.translate(xy, xy);
            canvas.drawRoundRect(bounds, 3, 3, checkedPaint);
        } else {
            checkedPaint.setColor(0xff213c45);
            canvas.drawRoundRect(bounds, 3, 3, fillPaint);
        }
        canvas.drawRoundRect(bounds, 3, 3, strokePaint);

        // Read once into a local so the null check and the draw use the same bitmap.
        final Bitmap bitmap = scaledBitmap;
        if (bitmap != null) {
            canvas.drawBitmap(bitmap, bitmapX, bitmapY, null);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Takes the sizes the parent offers, whatever the spec mode; an UNSPECIFIED spec can give
        // 0.
        int w = MeasureSpec.getSize(widthMeasureSpec);
        int h = MeasureSpec.getSize(heightMeasureSpec);
        this.setMeasuredDimension(w, h);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // The size is stored before updateLayout, which derives the bounds and the image size from
        // it.
        viewWidth = w;
        viewHeight = h;
        updateLayout();
    }

    @Override
    public boolean onTouchEvent(final MotionEvent event) {
        int action = event.getAction();
        // The state toggles only on release. Returning true for every event keeps the gesture
        // coming, so ACTION_UP is received.
        if (action == MotionEvent.ACTION_UP) {
            toggle();
        }
        return true;
    }

    /**
     * <p>Sets the image bitmap.</p>
     * <i>Warning: the inputBitmap source size should be not too high to avoid memory exhaustion</i>
     * 
     * @param bitmap The source pixel data of the image.
     */
    public final void setBitmap(final Bitmap bitmap) {
        // Setting the same bitmap instance again skips re-scaling.
        if (sourceBitmap != bitmap) {
            sourceBitmap = bitmap;
            updateLayout();
        }
    }

    /**
     * <p>Sets the image bitmap from an image file resource id returned by Android.</p>
     *
     * @param resId The resource id of an image data.
     */
    public final void setBitmap(int resId) {
        final Resources res = getContext().getResources();
        // The resource must be a BitmapDrawable; any other drawable type fails the cast.
        BitmapDrawable drawable = (BitmapDrawable) res.getDrawable(resId);
        setBitmap(drawable.getBitmap());
    }

    @Override
    public void setChecked(final boolean checked) {
        // The listener is called only on a real change, and it receives the new state.
        if (this.checked != checked) {
            setCheckedNoNotify(checked);
            final OnCheckedChangeListener currentListener = listener;
            if (currentListener != null) {
                currentListener.onCheckedChanged(this, this.checked);
            }
        }
    }

    /**
     * Updates the state and redraws without calling the listener.
     */
    public void setCheckedNoNotify(final boolean checked) {
        if (this.checked != checked) {
            this.checked = checked;
            postInvalidate();
        }
    }

    /**
     * <p>Looks up the vibrator service when feedback is enabled; no feedback is given yet.</p>
     *
     * @param enabled Whether feedback is enabled.
     */
    public final void setFeedbackEnabled(boolean enabled) {
        if (enabled) {
            Vibrator vibe = (Vibrator) getContext().getSystemService(Context.VIBRATOR_SERVICE);
        }
    }

    /**
     * <p>Register a callback to be invoked when the checked state of this button
     * changes.</p>
     *
     * @param listener The callback to call.
     */
    public final void setOnCheckedChangeListener(OnCheckedChangeListener listener) {
        this.listener = listener;
    }

    @Override
    public void toggle() {
        setChecked(!checked);
    }

    private void updateLayout() {
        // Padding is 3 dp, at least 1 px, and the image box is inset by 2.5 paddings in total.
        // Example: a 100x60 view at density 2 gets padding 6, bounds 6..94 x 6..54, and an image
        // fitted to 85x45, then centred.
        float padding = roundToMinPixel(3 * density);
        bounds.set(padding, padding, viewWidth - padding, viewHeight - padding);
        // Before the first layout the view has no size to fit the image in; onSizeChanged scales it.
        if (sourceBitmap == null || viewWidth <= 0 || viewHeight <= 0) {
            scaledBitmap = null;
        } else {
            scaledBitmap = BitmapUtils.scaleToFit(sourceBitmap, (int) (viewWidth - 2.5f * padding), (int) (viewHeight - 2.5f * padding));
            bitmapX = (viewWidth - scaledBitmap.getWidth()) / 2;
            bitmapY = (viewHeight - scaledBitmap.getHeight()) / 2;
        }
        postInvalidate();
    }

    /**
     * Rounds to whole pixels and never returns less than 1. Example: 0.6 becomes 1.
     */
    private static float roundToMinPixel(float pixels) {
        return MathUtils.maxInt(1, MathUtils.roundToInt(pixels));
    }

    /**
     * <p>Interface definition for a callback to be invoked when the checked state of
     * a ToggleImageButton has changed.</p>
     *
     */
    public static interface OnCheckedChangeListener {

        /**
         * <p>Called when the checked state of the button has changed.</p>
         *
         * @param buttonView The button view whose state has changed.
         * @param isChecked  The new checked state of buttonView.
         */
        public void onCheckedChanged(ToggleImageButton buttonView, boolean isChecked);
    }
}
