/*
 * Inflates each app layout under Robolectric. For every id its callers look up, it checks that the
 * view is there and has the class they cast it to, so a renamed id or a changed widget type fails
 * here and not at a cast in the app. It then shows that the right-hand fragment container is
 * absent by default and present once the configuration is switched to a wide landscape screen.
 */
package fr.torralio.android.crosswords;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ExpandableListView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import fr.torralio.android.common.ToggleImageButton;
import fr.torralio.android.crosswords.view.GridView;
import fr.torralio.android.crosswords.view.VirtualKeyboard;

@RunWith(RobolectricTestRunner.class)
public class LayoutsTest {
    /** Each layout with the ids its callers look up and the classes they cast them to. */
    private static final Object[][] LAYOUTS = {
        { R.layout.dual_fragments, R.id.left_fragment, FrameLayout.class },
        { R.layout.playboard, R.id.left_fragment, FrameLayout.class, R.id.kb, VirtualKeyboard.class },
        { R.layout.puzzle_edit, R.id.def, TextView.class, R.id.puzzle, GridView.class,
            R.id.toggle_keyb, ToggleImageButton.class, R.id.toggle_defs, ToggleImageButton.class,
            R.id.ad_holder, RelativeLayout.class },
        { R.layout.clues, R.id.defs, TextView.class },
        { R.layout.gridfile_list, R.id.err, TextView.class, R.id.ratemelayout, View.class,
            R.id.ratemeok, View.class, R.id.ratemecancel, View.class, android.R.id.list, ExpandableListView.class },
        { R.layout.gridfile_list_group, R.id.txt, TextView.class },
        { R.layout.gridfile_list_row, R.id.icon, ImageView.class, R.id.name, TextView.class,
            R.id.details1, TextView.class, R.id.details2, TextView.class, R.id.progress, ImageView.class },
        { R.layout.grid_list, android.R.id.list, ListView.class },
        { R.layout.grid_list_row, R.id.name, TextView.class, R.id.details1, TextView.class,
            R.id.level, ImageView.class, R.id.eval, ImageView.class, R.id.progress, ImageView.class },
        { R.layout.rules_list_row, R.id.icon, ImageView.class },
        { R.layout.rules_dlg, R.id.txt, TextView.class },
        { R.layout.tricks_dlg, R.id.chk, CheckBox.class, R.id.txt, TextView.class },
        { R.layout.customization_dlg, R.id.filters, LinearLayout.class, R.id.chk_update, CheckBox.class,
            R.id.chk_recall, CheckBox.class, R.id.chk_female, RadioButton.class, R.id.chk_male, RadioButton.class },
        { R.layout.vote_dlg, R.id.v, View.class, R.id.title, TextView.class, R.id.close, Button.class,
            R.id.share, Button.class, R.id.next, Button.class, R.id.eval_bar, RatingBar.class,
            R.id.level_bar, RatingBar.class },
    };

    private static View inflate(int layout) {
        // A null parent drops the root's layout params, which is enough because only ids and
        // classes are checked.
        return LayoutInflater.from(RuntimeEnvironment.getApplication()).inflate(layout, null);
    }

    @Test
    public void layoutsHoldTheViewsTheirCallersLookUp() {
        // Each row holds a layout id followed by pairs of view id and expected class, hence the
        // loop starts at 1 and steps by 2. A row of even length would make l[i + 1] run past its
        // end.
        for (Object[] l : LAYOUTS) {
            View root = inflate((Integer) l[0]);
            for (int i = 1; i < l.length; i += 2) {
                // findViewById gives null for an absent id, and isInstance(null) is false, so a
                // missing view fails just like a wrong class.
                View v = root.findViewById((Integer) l[i]);
                // The failure message names the layout resource and the expected class, which pins
                // down the row that broke.
                assertTrue(root.getResources().getResourceName((Integer) l[0]) + " " + l[i + 1],
                        ((Class<?>) l[i + 1]).isInstance(v));
            }
        }
        // Under the default configuration neither layout has a right fragment.
        assertNull(inflate(R.layout.dual_fragments).findViewById(R.id.right_fragment));
        assertNull(inflate(R.layout.playboard).findViewById(R.id.right_fragment));
        // The new qualifiers apply to later inflations in this test and select resources that add
        // the right fragment. The board must still keep its keyboard.
        RuntimeEnvironment.setQualifiers("w800dp-land");
        assertTrue(inflate(R.layout.dual_fragments).findViewById(R.id.right_fragment) instanceof FrameLayout);
        View board = inflate(R.layout.playboard);
        assertTrue(board.findViewById(R.id.right_fragment) instanceof FrameLayout);
        assertTrue(board.findViewById(R.id.kb) instanceof VirtualKeyboard);
    }
}
