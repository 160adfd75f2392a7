/*
 * Covers the screens around the play screen with PlayScreenTest's static helpers: a pack's grid
 * list and rules row, the dual-pane launcher, the customisation dialog and settings from the
 * launcher menu, and the about box. Dialog fragments are looked up by the tag "dialog" after a
 * short idle. Preferences are checked in the application's default shared preferences.
 */
package fr.torralio.android.crosswords;

import static fr.torralio.android.crosswords.PlayScreenTest.gridList;
import static fr.torralio.android.crosswords.PlayScreenTest.idle;
import static fr.torralio.android.crosswords.PlayScreenTest.menu;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/** The screens around the play screen: launcher, a pack's grid list, dialogs and settings. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
    @Before
    public void setUp() {
        TestSupport.newProcess();
    }

    private static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    private static Dialog shownDialog(FragmentActivity a) {
        // The idle runs the posted fragment transaction first; without it the lookup finds no
        // fragment and throws.
        idle(10);
        return ((DialogFragment) a.getSupportFragmentManager().findFragmentByTag("dialog")).getDialog();
    }

    @Test
    public void gridListOpensTheTappedGridAndTheRules() throws Exception {
        GridSelectionActivity.DetailsActivity list = gridList("crosswords", 3);
        ListView lv = list.findViewById(android.R.id.list);
        // The rules row plus two grids.
        assertEquals(3, lv.getCount());
        assertEquals("Around town", ((TextView) lv.getChildAt(2).findViewById(R.id.name)).getText().toString());
        // details1 gives the grid size and the time played.
        assertEquals("3x3 - 00:00:00", ((TextView) lv.getChildAt(2).findViewById(R.id.details1)).getText().toString());
        lv.performItemClick(lv.getChildAt(2), 2, lv.getItemIdAtPosition(2));
        Intent play = shadowOf(list).getNextStartedActivity();
        assertEquals(GridActivity.class.getName(), play.getComponent().getClassName());
        assertEquals(3, play.getIntExtra("gridFileID", 0));
        // Row 2 maps to grid number 1, because row 0 holds the rules.
        assertEquals(1, play.getIntExtra("gridNumber", -1));
        // The rules row opens a dialog instead of starting an activity.
        lv.performItemClick(lv.getChildAt(0), 0, lv.getItemIdAtPosition(0));
        TextView rules = shownDialog(list).findViewById(R.id.txt);
        assertTrue(rules.getText().toString().startsWith("Two mini crosswords."));
    }

    @Test
    @Config(qualifiers = "w800dp-land")
    public void wideScreenShowsTheGridListInTheRightPane() throws Exception {
        GridSelectionActivity home = PlayScreenTest.home("sudoku", 4);
        assertTrue(home.isDualPane());
        // what CrosswordListFragment.showGrid does on a tap in dual-pane mode
        home.setRightFragment(GridListFragment.newInstance(4, "Pack"));
        idle(10);
        ListView lv = home.getRightFragment().getView().findViewById(android.R.id.list);
        lv.performItemClick(lv.getChildAt(1), 1, lv.getItemIdAtPosition(1));
        Intent play = shadowOf(home).getNextStartedActivity();
        assertEquals(4, play.getIntExtra("gridFileID", 0));
        // The right pane also has a rules row first, so row 1 is grid 0, and the launcher itself
        // starts the play screen.
        assertEquals(0, play.getIntExtra("gridNumber", -1));
    }

    @Test
    public void customizationFromTheCatalogueMenuStoresThePrefs() throws Exception {
        GridSelectionActivity home = Robolectric.buildActivity(GridSelectionActivity.class).setup().get();
        menu(home, R.id.show_customization);
        AlertDialog dlg = (AlertDialog) shownDialog(home);
        ((CheckBox) ((LinearLayout) dlg.findViewById(R.id.filters)).getChildAt(1)).setChecked(false);
        ((CheckBox) dlg.findViewById(R.id.chk_update)).setChecked(false);
        dlg.findViewById(R.id.chk_male).performClick();
        dlg.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle(10);
        // Unchecking the second language filter stores "fr" as the hidden language; the other
        // settings are checked below.
        assertEquals("fr", prefs().getString("gfFilterHiddenLg", null));
        assertFalse(prefs().getBoolean("gfEnUpN", true));
        // Clicking chk_male stores gender 2, and confirming stores gfCustomrAsk as false.
        assertEquals(2, prefs().getInt("gfGender", 0));
        assertFalse(prefs().getBoolean("gfCustomrAsk", true));
    }

    @Test
    public void settingsOpenFromTheMenuWithKeyOptionsOffUnderTheNativeKeyboard() throws Exception {
        // Committed before the launcher starts, so the Settings screen built later reads it.
        prefs().edit().putBoolean("use_native_kb", true).commit();
        GridSelectionActivity home = Robolectric.buildActivity(GridSelectionActivity.class).setup().get();
        menu(home, R.id.show_prefs);
        Intent in = shadowOf(home).getNextStartedActivity();
        assertEquals(Settings.class.getName(), in.getComponent().getClassName());
        Settings settings = Robolectric.buildActivity(Settings.class, in).setup().get();
        assertFalse(settings.findPreference("kb_layout").isEnabled());
    }

    @Test
    public void aboutShowsThePackInfo() throws Exception {
        GridSelectionActivity.DetailsActivity list = gridList("crosswords", 3);
        menu(list, R.id.about);
        String text = shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString();
        assertTrue(text, text.contains("Crosswords, mini v1 - 2 grids"));
        String version = list.getPackageManager().getPackageInfo(list.getPackageName(), 0).versionName;
        // The message opens with the app name, " v", the installed version name and a newline,
        // followed by the pack's line.
        assertTrue(text, text.startsWith(list.getString(R.string.app_name) + " v" + version + "\n"));
    }
}
