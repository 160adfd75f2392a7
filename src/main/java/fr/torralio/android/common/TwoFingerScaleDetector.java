package fr.torralio.android.common;

import android.content.Context;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

/**
 * The caller must pass the whole event stream, from ACTION_DOWN on. The gesture follows two
 * pointer ids, a primary and a secondary, not pointer indices.
 */
public
class TwoFingerScaleDetector
{

	// Pinch scale gesture detector. Pointers lying within the edge slop along the
	// screen borders are not used to start or follow a gesture.

	/**
	 * Listener which must be implemented which is used by TwoFingerScaleDetector
	 * to perform callbacks to any implementing class which is registered to a
	 * TwoFingerScaleDetector via the constructor.
	 */
	public interface OnScaleGestureListener
	{
		/**
		 * Responds to scaling events for a gesture in progress.
		 * Reported by pointer motion.
		 *
		 * @param detector The detector reporting the event - use this to
		 *             retrieve extended info about event state.
		 *
		 * @return Whether or not the detector should consider this event
		 *         as handled. If an event was not handled, the detector
		 *         will continue to accumulate movement until an event is
		 *         handled. This can be useful if an application, for example,
		 *         only wants to update scaling factors if the change is
		 *         greater than 0.01.
		 */
		boolean onScale(TwoFingerScaleDetector detector);

		/**
		 * Responds to the beginning of a scaling gesture. Reported by
		 * new pointers going down.
		 *
		 * @param detector The detector reporting the event - use this to
		 *             retrieve extended info about event state.
		 *
		 * @return Whether or not the detector should continue recognizing
		 *         this gesture. For example, if a gesture is beginning
		 *         with a focal point outside of a region where it makes
		 *         sense, onScaleBegin() may return false to ignore the
		 *         rest of the gesture.
		 */
		boolean onScaleBegin(TwoFingerScaleDetector detector);

		/**
		 * Responds to the end of a scale gesture. Reported by existing
		 * pointers going up.
		 *
		 * @param detector The detector reporting the event - use this to
		 *             retrieve extended info about event state.
		 */
		void onScaleEnd(TwoFingerScaleDetector detector);
	}
	
	private final Context mContext;
	private final OnScaleGestureListener mListener;

	private float mPrevSpan;
	private float mCurrSpan;
	private float mPrevFingerDiffX;
	private float mPrevFingerDiffY;
	private float mCurrFingerDiffX;
	private float mCurrFingerDiffY;
	private float mCurrPressure;
	private float mPrevPressure;

	private int mPrimaryPointerId;
	private int mSecondaryPointerId;
	/**
	 * Tells which old id keeps the primary role when a third finger lands during a gesture.
	 */
	private boolean mPrimaryIsFirst;

	private float mRightLimit;
	private float mBottomLimit;
	private final float mEdgeSlop; // Margin along each screen edge in which pointers are ignored
	private float mScaleFactor;
	/**
	 * Set true once a second finger is down but the pair cannot start a gesture because a pointer
	 * lies in the edge margin. ACTION_MOVE then keeps looking for a usable pair.
	 */
	private boolean mHasValidPointers;
	private MotionEvent mPrevEvent;
	private MotionEvent mCurrEvent;
	private boolean mInProgress;
	/**
	 * Once set, every event is refused until the next ACTION_DOWN.
	 */
	private boolean mInvalidStream;

	public TwoFingerScaleDetector(Context context, OnScaleGestureListener listener) {
		// First retrieve the view configuration
		ViewConfiguration vc = ViewConfiguration.get(context);

		mContext = context;
		mListener = listener;
		mEdgeSlop = vc.getScaledEdgeSlop();
	}
	
	/**
	 * Returns screen coordinates. Pointer 0 uses the raw value. Other pointers add the offset
	 * between pointer 0's raw and view-relative position. A missing pointer (index < 0) yields
	 * Float.MIN_VALUE, the smallest positive float. With a positive edge slop, that counts as
	 * outside the bounds.
	 */
	private static float getYPoint(MotionEvent event, int pointerIndex) {
		if (pointerIndex < 0) return Float.MIN_VALUE;
		if (pointerIndex == 0) return event.getRawY();

		final float offset = event.getRawY() - event.getY();	return event.getY(pointerIndex) + offset;
	}

	/**
	 * Both stored events are copies made with obtain(), so the detector owns them and recycles
	 * them here.
	 */
	private void resetTouchState() {
		if (mPrevEvent != null) { mPrevEvent.recycle(); mPrevEvent = null; }
		
		if (mCurrEvent != null) { mCurrEvent.recycle(); mCurrEvent = null; }
		
		mHasValidPointers = false;
		mInProgress = false; 
		mPrimaryPointerId = MotionEvent.INVALID_POINTER_ID;
		mSecondaryPointerId = MotionEvent.INVALID_POINTER_ID;
		mInvalidStream = false;
	}
	
	public boolean onTouchEvent(MotionEvent event) {
		// ACTION_DOWN resets state first, so a new touch clears an earlier invalid-stream flag.
		final int action = event.getActionMasked();	if (action == MotionEvent.ACTION_DOWN) resetTouchState();

		if (mInvalidStream) return false;

		if (!mInProgress) {
			switch (action) {
				case MotionEvent.ACTION_DOWN: // 0
					mPrimaryPointerId = event.getPointerId(0);
					mPrimaryIsFirst = true;
					break;
				
				case MotionEvent.ACTION_MOVE: // 2
					if (mHasValidPointers){
						// A pointer was within the edge area: look for a usable pair of pointers
						final float edge = mEdgeSlop;
						final float right = mRightLimit;
						final float bottom = mBottomLimit;

						final int pridx0 = event.findPointerIndex(mPrimaryPointerId);										
						final int pridx1 = event.findPointerIndex(mSecondaryPointerId);
					
						final float x0 = getXPoint(event, pridx0);
						final float y0 = getYPoint(event, pridx0);

						final float x1 = getXPoint(event, pridx1);
						final float y1 = getYPoint(event, pridx1);
						
						boolean p0outbnd = (x0 < edge
								|| y0 < edge
								|| x0 > right
								|| y0 > bottom);

						boolean p1outbnd = (x1 < edge
								|| y1 < edge
								|| x1 > right
								|| y1 > bottom);

						int idx0 = pridx0;
						if (p0outbnd) {
							int newidx = findNewPointerIndex(event, mSecondaryPointerId, pridx0);
							if (newidx >= 0) {
								idx0 = newidx;
								mPrimaryPointerId = event.getPointerId(newidx);
								// this is the new primary pointer

								p0outbnd = false; // old primary pointer is now replaced
							}
						}

						int idx1 = pridx1;
						if (p1outbnd) {
							int newidx = findNewPointerIndex(event, mPrimaryPointerId, pridx1);
							if (newidx >= 0) {
								idx1 = newidx;
								mSecondaryPointerId = event.getPointerId(newidx);
								p1outbnd = false; // old secondary pointer is now replaced
							}
						}
						
						// Only the last branch acts: a gesture begins only when neither pointer is
						// still out of bounds after the replacements above.
						if (!p0outbnd || !p1outbnd) {
							if (p0outbnd) {
								final float focusX = event.getX(idx1);
								final float focusY = event.getY(idx1);
							} else if (p1outbnd) {
								final float focusX = event.getX(idx0);
								final float focusY = event.getY(idx0);
							} else {
								mHasValidPointers = false;
								// If onScaleBegin() returns false, the detector stays idle. Later
								// moves do nothing until the pointers change.
								mInProgress = mListener.onScaleBegin(this);
							}
						}
					}
					break;
				
				
				case MotionEvent.ACTION_UP: // 1
					resetTouchState();
					break;
				
				case MotionEvent.ACTION_POINTER_DOWN: { // 5
					// The limits are recomputed from the current display size each time a second
					// finger lands while idle.
					final DisplayMetrics dm = mContext.getResources().getDisplayMetrics();

					mRightLimit = dm.widthPixels - mEdgeSlop;
					mBottomLimit = dm.heightPixels - mEdgeSlop;
					
					if (mPrevEvent != null) {
						mPrevEvent.recycle();
					}

					// This copy is the baseline against which the first span change is measured.
					mPrevEvent = MotionEvent.obtain(event);
					int index = event.getActionIndex();
					int pidx0 = event.findPointerIndex(mPrimaryPointerId);
					mSecondaryPointerId = event.getPointerId(index);
					
					// If the primary is missing or is the finger that just landed, another
					// pointer, in bounds where one is, becomes primary.
					if ((pidx0 < 0) || (pidx0 == index)) {
						// The primary pointer is missing or is the new one: pick another one
						pidx0 = findNewPointerIndex(event,
								pidx0 != index ? mSecondaryPointerId : MotionEvent.INVALID_POINTER_ID, pidx0);
						// With every other finger in the edge margin, one of them is kept: the edge
						// checks below then wait for a usable pair.
						if (pidx0 < 0)
							pidx0 = (index == 0) ? 1 : 0;
						mPrimaryPointerId = event.getPointerId(pidx0);
					}
					mPrimaryIsFirst = false;
					
					// mPrevEvent must already be set. Both events are the same here, so the
					// previous and current spans match and the scale factor is 1.
					updateStateByEvent(event);
					float leftEdge = mEdgeSlop;
					float rightEdge = mRightLimit;
					float bottomEdge = mBottomLimit;

					// Note that the indices can be changed by the previous alorithm
					float firstX = getXPoint(event, pidx0);
					float firstY = getYPoint(event, pidx0);

					float secX = getXPoint(event, index);
					float secY = getYPoint(event, index);

					boolean firstout = (firstX < leftEdge) || (firstY < leftEdge) || (firstX > rightEdge) || (firstY > bottomEdge);
					boolean secout = (secX < leftEdge) || (secY < leftEdge) || (secX > rightEdge) || (secY > bottomEdge);
		
					if (firstout && secout) { // No valid pointers
						mHasValidPointers = true;
					} else if (firstout) { // primary is out of bounds, secondary is fine!
						mHasValidPointers = true;
					} else if (secout) { // the secondary is OOB
						mHasValidPointers = true;
					} else {
						mHasValidPointers = false;
						mInProgress = mListener.onScaleBegin(this);
					}
					break;
				}
				
				case MotionEvent.ACTION_POINTER_UP: { // 6
					if (mHasValidPointers) {
						final int count = event.getPointerCount();
						final int actionIndex = event.getActionIndex();
						final int actionId = event.getPointerId(actionIndex);

						if (count > 2) {
							if (actionId == mPrimaryPointerId) {
								final int newIdx = findNewPointerIndex(event, mSecondaryPointerId, actionIndex);
								if (newIdx >= 0) {
									mPrimaryPointerId = event.getPointerId(newIdx);
								}
							} else if (actionId == mSecondaryPointerId) {
								final int newIdx = findNewPointerIndex(event, mPrimaryPointerId, actionIndex);
								if (newIdx >= 0) {
									mSecondaryPointerId = event.getPointerId(newIdx);
								}
							}
						} else {
							// Set pointer to pointer which will remain
							final int remainingPointerIndex = event.findPointerIndex(
									actionId == mPrimaryPointerId ? mSecondaryPointerId : mPrimaryPointerId);
							// The pointer that should remain is absent, so the stream is marked
							// invalid and refused from here on.
							if (remainingPointerIndex < 0) {
								mInvalidStream = true;
								Log.e("ScaleGestureDetector", "Invalid MotionEvent stream detected.", new Throwable());
								if (mInProgress) {
									mListener.onScaleEnd(this);
								}
								return false;
							}

							mPrimaryPointerId = event.getPointerId(remainingPointerIndex);
							mPrimaryIsFirst = true;
							mSecondaryPointerId = MotionEvent.INVALID_POINTER_ID;
						}
					}
					break;
				}
				
				default:
					break;
			}
			
		} else {

			switch (action) {
				case MotionEvent.ACTION_UP:  // 1
					resetTouchState();
					break;
				
				case MotionEvent.ACTION_CANCEL:  // 3
					// onScaleEnd() has to come first: resetTouchState() clears mInProgress.
					mListener.onScaleEnd(this);
					resetTouchState();
					break;
				
				case MotionEvent.ACTION_MOVE: // 2
		
					updateStateByEvent(event);

					// Only report scaling while the pressure ratio stays above 0.67
					if ((mCurrPressure / mPrevPressure) > 0.67f) {
						final boolean updatePrevious = mListener.onScale(this);
						if (updatePrevious) {
							// The baseline advances only when the listener handled the event.
							// Otherwise movement keeps adding up against the older event.
							mPrevEvent.recycle();
							mPrevEvent = MotionEvent.obtain(event);
						}
					}

					break;

				case MotionEvent.ACTION_POINTER_DOWN: { // 5
					// A third finger restarts the gesture. One old pointer is kept and the new
					// finger becomes the secondary.
					mListener.onScaleEnd(this);

					// Keep a record of both pointers, the gesture restarts with the new one
					final int oldPrimaryId = mPrimaryPointerId;
					final int oldSecondaryId = mSecondaryPointerId;
					// This clears both ids, which is why they were saved just above.
					resetTouchState();

					mPrevEvent = MotionEvent.obtain(event);

					if (mPrimaryIsFirst) {
						mPrimaryPointerId = oldPrimaryId;
					} else {
						mPrimaryPointerId = oldSecondaryId;
					}

					mSecondaryPointerId = event.getPointerId(event.getActionIndex());
					mPrimaryIsFirst = false;
					int idx0 = event.findPointerIndex(mPrimaryPointerId);

					// Falls back to another in-bounds pointer if the kept pointer is gone or
					// equals the new one.
					if ((idx0 < 0) || (mPrimaryPointerId == mSecondaryPointerId)) {
						Log.e("ScaleGestureDetector",
								"Got " + action + " with bad state while a gesture was in progress. "+
								"Did you forget to pass an event to ScaleGestureDetector#onTouchEvent?");

						int potentialSecondaryId = mPrimaryPointerId == mSecondaryPointerId ? MotionEvent.INVALID_POINTER_ID : mSecondaryPointerId;
						mPrimaryPointerId = event.getPointerId(findNewPointerIndex(event, potentialSecondaryId, idx0));
					}

					updateStateByEvent(event);
					mInProgress = mListener.onScaleBegin(this);
					break;
				}
				
				// With more than two fingers down, a lifted tracked pointer is replaced and the
				// gesture restarts with onScaleEnd() and onScaleBegin(). Lifting an untracked
				// finger only moves the baseline. With two fingers, the gesture ends.
				case MotionEvent.ACTION_POINTER_UP: { // 6
					final int count = event.getPointerCount();
					final int actionIndex = event.getActionIndex();
					final int actionId = event.getPointerId(actionIndex);

					boolean gestureEnded = false;
					if (count > 2) {
						if (actionId == mPrimaryPointerId) {
							final int newIdx = findNewPointerIndex(event, mSecondaryPointerId, actionIndex);
							if (newIdx >= 0) {
								mListener.onScaleEnd(this);
								mPrimaryPointerId = event.getPointerId(newIdx);
								mPrimaryIsFirst = true;
								mPrevEvent.recycle();
								mPrevEvent = MotionEvent.obtain(event);
								updateStateByEvent(event);
								mInProgress = mListener.onScaleBegin(this);
								
							} else {
								gestureEnded = true;
							}
						} else if (actionId == mSecondaryPointerId) {
							final int newIdx = 
								findNewPointerIndex(event, mPrimaryPointerId, actionIndex);
							if (newIdx >= 0) {
								mListener.onScaleEnd(this);
								mSecondaryPointerId = event.getPointerId(newIdx);
								mPrimaryIsFirst = false;
								mPrevEvent.recycle();
								mPrevEvent = MotionEvent.obtain(event);
								updateStateByEvent(event);
								mInProgress = mListener.onScaleBegin(this);
								
							} else {
								gestureEnded = true;
							}
						}
						// The baseline is reset to this event, so the next move measures from the
						// new pointer set.
						mPrevEvent.recycle();
						mPrevEvent = MotionEvent.obtain(event);
						updateStateByEvent(event);
					} else {
						gestureEnded = true;
					}

					if (gestureEnded) {
						updateStateByEvent(event);

						// Set pointer to pointer which will remain
						int remainingPointerId =
							(actionId == mPrimaryPointerId) ? mSecondaryPointerId : mPrimaryPointerId;
						final int remainingPointerIndex = event.findPointerIndex(remainingPointerId);
						float focusX = event.getX(remainingPointerIndex);
						float focusY = event.getY(remainingPointerIndex);

						mListener.onScaleEnd(this);
						resetTouchState();
						
						// The finger still down becomes the primary, so a later
						// ACTION_POINTER_DOWN can start a new gesture.
						mPrimaryPointerId = remainingPointerId;
						mPrimaryIsFirst = true;
					}
					break;
				}

				default:
					break;
			}
		}
		return true;	
	}
	
	
	/**
	 * Precondition: mPrevEvent is not null. Both tracked ids must be present in both events;
	 * otherwise the stream is marked invalid and the previous diffs stay.
	 */
	private void updateStateByEvent(MotionEvent curr) {
		final MotionEvent prev = mPrevEvent;

		if (mCurrEvent != null) {
			mCurrEvent.recycle();
		}
		mCurrEvent = MotionEvent.obtain(curr);

		// Init states
		mCurrSpan = -1;
		// -1 means "not yet computed". A real span is a square root and never negative.
		mPrevSpan = -1;
		mScaleFactor = -1;

		// Previous
		final int prevIndex0 = prev.findPointerIndex(mPrimaryPointerId);
		final int prevIndex1 = prev.findPointerIndex(mSecondaryPointerId);
		final int currIndex0 = curr.findPointerIndex(mPrimaryPointerId);
		final int currIndex1 = curr.findPointerIndex(mSecondaryPointerId);

		if ((prevIndex0 < 0)
			|| (prevIndex1 < 0)
			|| (currIndex0 < 0)
			|| (currIndex1 < 0)) { // Signal invalid stream detection on invalid pointer
			mInvalidStream = true;

			Log.e("ScaleGestureDetector","Invalid MotionEvent stream detected.", new Throwable());
			if (mInProgress) {
				mListener.onScaleEnd(this);
			}
			return;
		}

		// Previous values
		final float px0 = prev.getX(prevIndex0);
		final float py0 = prev.getY(prevIndex0);

		final float px1 = prev.getX(prevIndex1);
		final float py1 = prev.getY(prevIndex1);

		// Current values
		final float cx0 = curr.getX(currIndex0);
		final float cy0 = curr.getY(currIndex0);

		final float cx1 = curr.getX(currIndex1);
		final float cy1 = curr.getY(currIndex1);

		// Delta
		mPrevFingerDiffX = (px1 - px0);
		mPrevFingerDiffY = (py1 - py0);

		mCurrFingerDiffX = (cx1 - cx0);
		mCurrFingerDiffY = (cy1 - cy0);

		// Pressure is the sum over both tracked pointers. It is compared as a ratio in
		// ACTION_MOVE.
		mCurrPressure = curr.getPressure(currIndex0) + curr.getPressure(currIndex1);
		mPrevPressure = prev.getPressure(prevIndex0) + prev.getPressure(prevIndex1);
	}

	public float getCurrentSpan() {
		if (mCurrSpan == -1) {
			final float cx = mCurrFingerDiffX;
			final float cy = mCurrFingerDiffY;
			// Example: a finger difference of (3, 4) gives a span of 5.
			mCurrSpan = (float) Math.sqrt((cx*cx) + (cy*cy));
		}
		
		return mCurrSpan;
	}

	public float getPreviousSpan() {
		if (mPrevSpan == -1) {
			final float px = mPrevFingerDiffX;
			final float py = mPrevFingerDiffY;
			 mPrevSpan = (float) Math.sqrt((px*px) + (py*py));
		}
		return  mPrevSpan;
	}

	public float getScaleFactor() {
		if (mScaleFactor == -1) {
			// Example: a previous span of 100 and a current span of 150 give 1.5. The value is
			// cached until the next state update.
			mScaleFactor = (getCurrentSpan() / getPreviousSpan());
		}
		return mScaleFactor;
	}

	public boolean isInProgress() {
		return mInProgress;
	}

	/**
	 * Returns the first pointer index that is neither removeIndex nor the index of oldId and that
	 * lies inside the screen minus the edge margin. Returns -1 if none qualifies.
	 */
	private int findNewPointerIndex(MotionEvent curr, int oldId, int removeIndex) {
		final float edge = mEdgeSlop;
		final float right = mRightLimit;   // right edge limit: screen width minus edge slop
		final float bottom = mBottomLimit; // bottom edge limit: screen height minus edge slop

		final int pointerCount = curr.getPointerCount();

		int newIndex = -1; // Assume failure

		int oldIndex = curr.findPointerIndex(oldId);

		for(int index = 0; index < pointerCount; index++)
		{
			if((index != removeIndex) && (index != oldIndex)) {
				final float x = getXPoint(curr, index);
				final float y = getYPoint(curr, index);

				if((x >= edge)
					&& (y >= edge)
					&& (x <= right)
					&& (y <= bottom))
				{
					// found valid index != remove index and old index
					newIndex = index;
					break;
				}
			}
		}

		return newIndex;
	}
	
	/**
	 * Same coordinate rule as getYPoint, applied to X.
	 */
	private static float getXPoint(MotionEvent event, int pointerIndex) {
		if (pointerIndex < 0) return Float.MIN_VALUE;

		if (pointerIndex == 0) return event.getRawX();

		final float offset = event.getRawX() - event.getX();

		return event.getX(pointerIndex) + offset;
	}
}
