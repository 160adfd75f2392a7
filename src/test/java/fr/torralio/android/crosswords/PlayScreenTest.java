/*
 * Drives the play screen end to end under Robolectric. A test installs a pack, waits for the
 * launcher to index it, opens the pack's grid list, taps a row and builds the play activity from
 * the intent that tap recorded. Helpers then act as a user would: touches on computed grid cell
 * centres, touches on keys located in the virtual keyboard's layout, and menu items selected
 * through a menu the activity itself fills. The board is read back row by row. Each helper ends by
 * idling the paused main looper so the work the activities posted has run before assertions. The
 * static helpers are also used by the other screen tests.
 */
package fr.torralio.android.crosswords;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MotionEvent;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import app.grid.Board;
import fr.torralio.android.crosswords.cache.GridCacheProvider;
import fr.torralio.android.crosswords.view.GridView;
import fr.torralio.android.crosswords.view.VirtualKeyboard;

/** The play screen, opened from a pack's grid list as the user opens it. */
@RunWith(RobolectricTestRunner.class)
public class PlayScreenTest {
    /**
     * Set by open and read by every instance helper; a test that skips open must assign play and
     * grid itself, as the end-of-game test does.
     */
    private GridActivity play;
    private GridView grid;

    @Before
    public void setUp() {
        TestSupport.newProcess();
    }

    /**
     * Advances the paused main looper's clock by ms and runs every task due within that window;
     * idle(0) runs only what is already due.
     */
    public static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Installs a pack and opens the launcher, which indexes the installed packs. */
    static GridSelectionActivity home(String pack, int id) throws Exception {
        TestSupport.installPack(RuntimeEnvironment.getApplication(), pack, id);
        GridSelectionActivity home = Robolectric.buildActivity(GridSelectionActivity.class).setup().get();
        // Polls for up to 10 s of real time until the grid cache knows pack id. Each pass sleeps
        // 20 ms so background indexing can progress, then idles the looper 10 ms to run what it
        // posted back. The assertion fails the test at the deadline instead of looping forever.
        for (long end = System.currentTimeMillis() + 10000; GridCacheProvider.getGridCache(home).getGrid(id) == null;) {
            assertTrue(System.currentTimeMillis() < end);
            Thread.sleep(20);
            idle(10);
        }
        return home;
    }

    /** The pack's grid list, as the launcher opens it on a one-pane screen. */
    static GridSelectionActivity.DetailsActivity gridList(String pack, int id) throws Exception {
        home(pack, id);
        Intent in = new Intent(RuntimeEnvironment.getApplication(), GridSelectionActivity.DetailsActivity.class)
                .putExtras(GridSelectionActivity.createGridFileArgs(id)).putExtra("title", "Pack");
        GridSelectionActivity.DetailsActivity list = Robolectric.buildActivity(GridSelectionActivity.DetailsActivity.class, in).setup().get();
        // Runs the work the list posted during setup, so its rows exist before a test taps them.
        idle(0);
        return list;
    }

    /** Taps list row {@code row} (row 0 is the rules row) and opens the play screen it starts. */
    static GridActivity openRow(Activity list, int row) {
        ListView lv = list.findViewById(android.R.id.list);
        // Passes the row's child view, position and id as a real tap would; this relies on the row
        // being on screen, with child index equal to adapter position.
        lv.performItemClick(lv.getChildAt(row), row, lv.getItemIdAtPosition(row));
        // The tap only records the intent on the list's shadow. The play activity is built from
        // that intent by hand and then idled 200 ms so its posted start-up work runs.
        GridActivity a = Robolectric.buildActivity(GridActivity.class, shadowOf(list).getNextStartedActivity()).setup().get();
        idle(200);
        return a;
    }

    private void open(String pack, int row) throws Exception {
        // Every pack opened here is installed as file id 3; row 0 is the rules row, so row 1 is
        // the pack's first grid.
        play = openRow(gridList(pack, 3), row);
        grid = play.findViewById(R.id.puzzle);
    }

    private Board board() {
        return grid.getGrid();
    }

    private void tap(int row, int col) {
        // Cell centres lie at 32 + 30·index in unscaled units, scaled by zoom and density. With
        // zoom 1 and density 1.5, cell (1, 2) gives x = (32 + 60)·1.5 = 138 and y = (32 + 30)·1.5
        // = 93.
        float s = grid.getZoomFactor() * grid.getResources().getDisplayMetrics().density;
        float x = (32 + 30 * col) * s, y = (32 + 30 * row) * s;
        long t = SystemClock.uptimeMillis();
        grid.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        grid.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, x, y, 0));
        // The 400 ms idle keeps a second tap on the same cell from pairing with this one as a
        // double tap. The zoom test shows that two taps 100 ms apart zoom instead.
        idle(400);
    }

    /** The centre of the virtual keyboard's key ch. */
    private float[] key(VirtualKeyboard kb, char ch) {
        int[][] rows = kb.getKeyboardLayout().getKeyRows();
        int max = 0;
        for (int[] r : rows) max = Math.max(max, r.length);
        // Keys sit on a uniform pitch set by the widest row, and shorter rows are centred. With
        // width 600 and a widest row of 10 keys, pitchX is 60. A 9-key row then has a (600 − 540)
        // / 2 = 30 margin, so its first key's centre is at 30 + 30 = 60. Each row takes height /
        // rows.length.
        float pitchX = kb.getWidth() / (float) max, pitchY = kb.getHeight() / (float) rows.length;
        for (int r = 0; r < rows.length; r++)
            for (int k = 0; k < rows[r].length; k++)
                if (rows[r][k] == ch)
                    return new float[] { (kb.getWidth() - rows[r].length * pitchX) / 2 + (k + 0.5f) * pitchX, (r + 0.5f) * pitchY };
        // Reached when no row of the current layout holds ch, for example a digit asked of a
        // letter layout.
        throw new AssertionError("no key " + ch);
    }

    /** Presses and releases the virtual keyboard's keys, as a finger does. */
    private void type(String keys) {
        VirtualKeyboard kb = play.findViewById(R.id.kb);
        for (char ch : keys.toCharArray()) {
            float[] at = key(kb, ch);
            long t = SystemClock.uptimeMillis();
            // Each key gets a down and an up 20 ms later at the same point, with no idle between
            // keys; the looper runs once, after the whole string.
            kb.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, at[0], at[1], 0));
            kb.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, at[0], at[1], 0));
        }
        idle(10);
    }

    private String row(int r) {
        StringBuilder b = new StringBuilder();
        // getCellAt yields a code point per cell; in these tests' assertions an empty cell reads
        // as a space and a block as '#'.
        for (int c = 0; c < board().getWidth(); c++) b.appendCodePoint(board().getCellAt(r, c));
        return b.toString();
    }

    /** Selects a menu item as the user does, if the activity's prepared menu shows it. */
    static boolean menu(Activity a, int id) {
        // The PopupMenu only supplies an empty Menu. The activity's own create and prepare
        // callbacks fill it in that order, so visibility decided at prepare time applies.
        Menu m = new PopupMenu(a, a.getWindow().getDecorView()).getMenu();
        a.onCreateOptionsMenu(m);
        a.onPrepareOptionsMenu(m);
        // An id the activity never adds makes findItem return null and throws here. A hidden item
        // is not selected and yields false, which lets tests assert that an item is hidden.
        boolean visible = m.findItem(id).isVisible();
        if (visible) a.onOptionsItemSelected(m.findItem(id));
        idle(10);
        return visible;
    }

    private boolean menu(int id) {
        return menu(play, id);
    }

    private String clueLine() {
        return ((TextView) play.findViewById(R.id.def)).getText().toString();
    }

    @Test
    public void typingTheAnswersSolvesTheGridAndStartsTheEndOfGameDialog() throws Exception {
        open("crosswords", 1);
        tap(0, 0);
        type("CAT");
        tap(1, 0);
        type("ARE");
        tap(2, 0);
        type("TE");
        assertEquals("CAT", row(0));
        assertFalse(board().getDescription().isSolved());
        assertNull(shadowOf(play).getNextStartedActivity());
        type("N");
        assertTrue(board().getDescription().isSolved());
        Intent rate = shadowOf(play).getNextStartedActivityForResult().intent;
        assertEquals(RateActivity.class.getName(), rate.getComponent().getClassName());
        assertTrue(rate.getBooleanExtra("solved", false));
    }

    @Test
    public void keySlidOffTheKeyboardIsReleasedWhereTheFingerLifts() throws Exception {
        open("crosswords", 1);
        tap(0, 0);
        VirtualKeyboard kb = play.findViewById(R.id.kb);
        float[] at = key(kb, 'C');
        float below = kb.getHeight() + 50;
        long t = SystemClock.uptimeMillis();
        kb.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, at[0], at[1], 0));
        kb.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, at[0], below, 0));
        kb.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, at[0], below, 0));
        idle(10);
        assertEquals("C  ", row(0));
    }

    @Test
    public void cursorMovesAndTheClueLineFollowTheSelection() throws Exception {
        open("crosswords", 2); // BUS / E#E / DOT
        tap(0, 0);
        assertEquals("Public transport", clueLine());
        tap(0, 0); // the selected cell again: the other direction
        assertEquals("Place to sleep", clueLine());
        type("B"); // on to the next empty cell of the word
        assertEquals(1, grid.getSelectedRow());
        play.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
        assertEquals(2, grid.getSelectedCol()); // over the block
        assertEquals("Ready, ___, go", clueLine());
        type("E\u2190"); // E, on to the empty cell below, which backspace leaves for the E
        assertEquals(1, grid.getSelectedRow());
        type("\u2190");
        assertEquals(" # ", row(1));
        assertEquals(0, grid.getSelectedRow());
    }

    @Test
    public void doubleTapZoomsInTwiceThenBackToTheOpeningZoom() throws Exception {
        open("crosswords", 1);
        // zoom[0] is the opening zoom, and zoom[1..3] are read after each of three double taps.
        float[] zoom = { grid.getZoomFactor(), 0, 0, 0 };
        for (int i = 1; i <= 3; i++) {
            long t = SystemClock.uptimeMillis();
            // Two tap pairs 100 ms apart at the same point make one double tap; the 400 ms idle
            // afterwards separates it from the next.
            for (long d : new long[] { 0, 100 }) {
                grid.dispatchTouchEvent(MotionEvent.obtain(t + d, t + d, MotionEvent.ACTION_DOWN, 40, 40, 0));
                grid.dispatchTouchEvent(MotionEvent.obtain(t + d, t + d + 20, MotionEvent.ACTION_UP, 40, 40, 0));
            }
            idle(400);
            zoom[i] = grid.getZoomFactor();
        }
        assertTrue(java.util.Arrays.toString(zoom), zoom[1] > zoom[0] && zoom[2] > zoom[1]);
        assertEquals(zoom[0], zoom[3], 1e-4f);
    }

    /** A touch on the grid with fingers ids[i] at (xy[2i], xy[2i+1]); index is the finger that lands or lifts. */
    private void fingers(int action, int index, int[] ids, float... xy) {
        MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[ids.length];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[ids.length];
        for (int i = 0; i < ids.length; i++) {
            props[i] = new MotionEvent.PointerProperties();
            props[i].id = ids[i];
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
            coords[i].pressure = 1;
        }
        long t = SystemClock.uptimeMillis();
        // The lifting or landing pointer's index goes into the action's pointer-index bits.
        // ACTION_POINTER_DOWN (5) for index 2 becomes 5 | 2 << 8 = 0x205. ids and xy must be in
        // pointer-index order, with xy twice as long as ids.
        grid.dispatchTouchEvent(MotionEvent.obtain(t, t, action | index << MotionEvent.ACTION_POINTER_INDEX_SHIFT,
                ids.length, props, coords, 0, 0, 1, 1, 0, 0, 0, 0));
    }

    @Test
    public void pinchZoomsAfterItsFingersLiftWhileAnotherRestsOnTheScreenEdge() throws Exception {
        open("crosswords", 1);
        float zoom = grid.getZoomFactor();
        // Fingers 0 and 2 pinch while finger 1 rests on the left edge; 0 lifts, then 2.
        fingers(MotionEvent.ACTION_DOWN, 0, new int[] { 0 }, 100, 300);
        fingers(MotionEvent.ACTION_POINTER_DOWN, 1, new int[] { 0, 1 }, 100, 300, 1, 300);
        fingers(MotionEvent.ACTION_POINTER_DOWN, 2, new int[] { 0, 1, 2 }, 100, 300, 1, 300, 200, 300);
        fingers(MotionEvent.ACTION_POINTER_UP, 0, new int[] { 0, 1, 2 }, 100, 300, 1, 300, 200, 300);
        // Index 1 of {1, 2} is finger 2, so only the edge finger (id 1) stays down.
        fingers(MotionEvent.ACTION_POINTER_UP, 1, new int[] { 1, 2 }, 1, 300, 200, 300);
        // A new finger lands; once the edge finger moves in, the pair pinches.
        fingers(MotionEvent.ACTION_POINTER_DOWN, 0, new int[] { 0, 1 }, 150, 300, 1, 300);
        // The two fingers start 149 px apart, close to 50 here, then spread to 200 on the next
        // move. That widening must raise the zoom.
        fingers(MotionEvent.ACTION_MOVE, 0, new int[] { 0, 1 }, 150, 300, 100, 300);
        fingers(MotionEvent.ACTION_MOVE, 0, new int[] { 0, 1 }, 250, 300, 50, 300);
        assertTrue(grid.getZoomFactor() > zoom);
    }

    @Test
    public void clueListOpensOnItsOwnScreen() throws Exception {
        open("crosswords", 1);
        long t = SystemClock.uptimeMillis();
        // A lone ACTION_UP on the toggle starts the clue screen; the test then builds that screen
        // from the recorded intent.
        play.findViewById(R.id.toggle_defs).dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 5, 5, 0));
        Intent in = shadowOf(play).getNextStartedActivity();
        assertEquals(GridActivity.DetailsActivity.class.getName(), in.getComponent().getClassName());
        GridActivity.DetailsActivity clues = Robolectric.buildActivity(GridActivity.DetailsActivity.class, in).setup().get();
        idle(10);
        String text = ((TextView) clues.findViewById(R.id.defs)).getText().toString();
        assertTrue(text, text.startsWith("ACROSS\n\n1. Pet that purrs\n"));
        assertTrue(text, text.contains("DOWN\n\n1. Lion's cousin\n"));
    }

    @Test
    @Config(qualifiers = "w800dp-land")
    public void wideScreenShowsTheClueListBesideTheGrid() throws Exception {
        // With the wide landscape qualifier, the clue view defs is found in the play activity
        // itself rather than in a screen it starts.
        open("crosswords", 1);
        assertTrue(((TextView) play.findViewById(R.id.defs)).getText().toString().contains("Two fives"));
    }

    @Test
    public void revealCellWordGridAndHint() throws Exception {
        open("crosswords", 1);
        // Selects ARE across. Then a cell reveal gives A, a hint adds one more letter (two
        // filled), a word reveal completes ARE, and the full reveal fills TEN and solves the grid.
        tap(1, 0);
        assertTrue(menu(R.id.solution_box));
        assertEquals("A  ", row(1));
        assertTrue(menu(R.id.show_hint));
        assertEquals(2, row(1).replace(" ", "").length());
        assertTrue(menu(R.id.solution_word));
        assertEquals("ARE", row(1));
        assertTrue(menu(R.id.solution_full));
        assertEquals("TEN", row(2));
        assertTrue(board().getDescription().isSolved());
    }

    @Test
    public void showErrorsMarksAWrongLetterAndClearErrorsErasesIt() throws Exception {
        open("crosswords", 1);
        tap(0, 0);
        // On an empty grid, showing errors only toasts the no-error message.
        assertTrue(menu(R.id.show_errors));
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.no_error), ShadowToast.getTextOfLatestToast());
        type("CX");
        // Clear errors stays hidden after the wrong X is typed until show_errors has marked it;
        // clearing then removes only the X.
        assertFalse(menu(R.id.clear_errors));
        assertTrue(menu(R.id.show_errors));
        assertTrue(menu(R.id.clear_errors));
        assertEquals("C  ", row(0));
    }

    @Test
    public void restartEmptiesTheGridOnceConfirmed() throws Exception {
        open("crosswords", 1);
        tap(0, 0);
        type("CA");
        assertTrue(menu(R.id.restart));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle(10);
        assertEquals("   ", row(0));
    }

    @Test
    public void backupSlotsSaveAndRestoreTheCells() throws Exception {
        open("sudoku", 1);
        tap(0, 2);
        type("3");
        assertTrue(menu(R.id.backup_states));
        assertTrue(menu(R.id.backup_states_save));
        // Item 1 is picked both to save and to restore, so both use the same slot.
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(1);
        assertEquals("Saved.", ShadowToast.getTextOfLatestToast());
        type("4");
        // The 4 lands in the same cell as the 3, replacing it before the restore.
        assertEquals("##4#", row(0).substring(0, 4));
        assertTrue(menu(R.id.backup_states_restore));
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(1);
        idle(10);
        assertEquals("##3#", row(0).substring(0, 4));
    }

    @Test
    public void tricksDialogOpensWithThePlayScreenAndCanBeTurnedOff() throws Exception {
        open("crosswords", 1);
        // The tips dialog is a DialogFragment tagged "dialog", shown as the play screen opens.
        Dialog dlg = ((DialogFragment) play.getSupportFragmentManager().findFragmentByTag("dialog")).getDialog();
        TextView tip = dlg.findViewById(R.id.txt);
        String first = tip.getText().toString();
        tip.performClick();
        assertNotEquals(first, tip.getText().toString());
        ((CheckBox) dlg.findViewById(R.id.chk)).setChecked(true);
        // Checking the box stores disp_tricks as false at once, before the dialog is closed.
        assertFalse(PreferenceManager.getDefaultSharedPreferences(play).getBoolean("disp_tricks", true));
    }

    @Test
    public void endOfGameDialogShowsTheTimeAndNextOpensTheNextGrid() throws Exception {
        // Opens the list directly rather than through open, so the list is kept and can take the
        // play screen's result.
        GridSelectionActivity.DetailsActivity list = gridList("crosswords", 3);
        play = openRow(list, 1);
        grid = play.findViewById(R.id.puzzle);
        Intent playIntent = shadowOf(list).getNextStartedActivityForResult().intent;
        menu(R.id.solution_full);
        // The full reveal solves the grid, which starts the rate screen for a result.
        Intent rateIntent = shadowOf(play).getNextStartedActivityForResult().intent;
        RateActivity rate = Robolectric.buildActivity(RateActivity.class, rateIntent).setup().get();
        // Solved with no clock time elapsing, so the time reads zero.
        assertEquals("Grid solved in 00:00:00", ((TextView) rate.findViewById(R.id.title)).getText().toString());
        rate.findViewById(R.id.next).performClick();
        assertTrue(rate.isFinishing());
        // Robolectric does not carry results between activities, so each result is handed back
        // with receiveResult: rate to play, then play to list.
        shadowOf(play).receiveResult(rateIntent, Activity.RESULT_OK, shadowOf(rate).getResultIntent());
        idle(200);
        assertTrue(play.isFinishing());
        shadowOf(list).receiveResult(playIntent, Activity.RESULT_OK, shadowOf(play).getResultIntent());
        idle(10);
        // The list then starts the grid after the one played: row 1 is grid 0, so the next is grid
        // number 1.
        assertEquals(1, shadowOf(list).getNextStartedActivity().getIntExtra("gridNumber", -1));
    }

    @Test
    public void keyboardLayoutIsThePacksUnlessTheSettingNamesAnotherForLetters() throws Exception {
        open("crosswords", 1);
        assertEquals("QWERTY", ((VirtualKeyboard) play.findViewById(R.id.kb)).getKeyboardLayout().getName());
        // The setting is committed before the second open, so the new play screen reads it.
        PreferenceManager.getDefaultSharedPreferences(play).edit().putString("kb_layout", "azerty").commit();
        open("crosswords", 1);
        assertEquals("AZERTY", ((VirtualKeyboard) play.findViewById(R.id.kb)).getKeyboardLayout().getName());
        open("sudoku", 1);
        // The sudoku pack keeps its digit layout whatever kb_layout says.
        assertEquals("123", ((VirtualKeyboard) play.findViewById(R.id.kb)).getKeyboardLayout().getName());
    }
}
