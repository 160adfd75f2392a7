/*
 * Runs a ToggleImageButton under Robolectric. A press alone reports nothing, and the release
 * checks it and notifies the listener once. Setting the state it already has reports nothing, and
 * setCheckedNoNotify changes the state silently.
 */
package fr.torralio.android.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.MotionEvent;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ToggleImageButtonTest {

    /**
     * Builds a touch at (5, 5) with both down and event time set to now and meta state 0.
     */
    private static MotionEvent touch(int action) {
        long now = SystemClock.uptimeMillis();
        return MotionEvent.obtain(now, now, action, 5, 5, 0);
    }

    @Test
    public void togglesOnReleaseOnlyAndReportsEachRealChange() {
        ToggleImageButton button = new ToggleImageButton(RuntimeEnvironment.getApplication());
        final List<Boolean> reported = new ArrayList<Boolean>();
        button.setOnCheckedChangeListener(new ToggleImageButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(ToggleImageButton buttonView, boolean isChecked) {
                reported.add(isChecked);
            }
        });
        button.onTouchEvent(touch(MotionEvent.ACTION_DOWN));
        assertEquals(0, reported.size());
        button.onTouchEvent(touch(MotionEvent.ACTION_UP));
        assertTrue(button.isChecked());
        // Neither setting true again nor the silent change to false adds a report, so only the
        // release's true remains.
        button.setChecked(true);
        button.setCheckedNoNotify(false);
        assertEquals(1, reported.size());
        assertTrue(reported.get(0));
    }
}
