/*
 * Drives crossword grids that carry clue lists. getClues renders the across and down clues of a
 * CrossWordGrid as HTML, each under an upper-cased heading. On top of the clue display set up by
 * SolverGridType, applyPreferences adds a toggle for the clue list. On dual-pane hosts the toggle
 * shows or hides the right pane and stores its state under "defVis"; on single-pane hosts checking
 * it starts GridActivity.DetailsActivity and unchecks it again.
 */
package fr.torralio.android.crosswords.gridtype;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import app.grid.Board;
import app.grid.CrossWordGrid;

import fr.torralio.android.common.DualPaneActivity;
import fr.torralio.android.common.ToggleImageButton;
import fr.torralio.android.crosswords.GridActivity;
import fr.torralio.android.crosswords.PuzzleFragment;
import fr.torralio.android.crosswords.R;

public class CluedGridType extends SolverGridType {

    public CluedGridType() {
    }

    @Override
    public String getClues(final Context context, final Board grid) {
        final StringBuffer sb = new StringBuffer();
        final CrossWordGrid cw = (CrossWordGrid) grid;
        sb.append("<h2>");
        sb.append(context.getString(R.string.def_across).toUpperCase());
        sb.append("</h2>");
        appendClues(sb, cw.getAcross());
        sb.append("<br><br><h2>");
        sb.append(context.getString(R.string.def_down).toUpperCase());
        sb.append("</h2>");
        appendClues(sb, cw.getDown());
        return sb.toString();
    }

    /**
     * Numbers each entry by its array index plus one and skips null or empty entries without
     * renumbering, joining alternatives with " / ": {{"a","b"}, null, {"c"}} gives "1. a / b<br>3.
     * c<br>".
     */
    public static void appendClues(final StringBuffer sb, final String[][] clues) {
        for (int idx = 0; idx < clues.length; idx++) {
            if (clues[idx] != null && clues[idx].length > 0) {
                sb.append(idx + 1).append(". ").append(clues[idx][0]);
                for (int i = 1; i < clues[idx].length; i++) {
                    sb.append(" / ").append(clues[idx][i]);
                }
                sb.append("<br>");
            }
        }
    }


    @Override
    public void applyPreferences(final PuzzleFragment fragment, final SharedPreferences preferences) {
        super.applyPreferences(fragment,preferences);
        final ToggleImageButton defsToggle = fragment.getDefsToggle();
        final DualPaneActivity activity=fragment.getHostActivity();
        // With no stored value the toggle starts checked only when the host activity exists and is
        // dual pane.
        defsToggle.setChecked(preferences.getBoolean("defVis", activity!=null && activity.isDualPane()));

        final ToggleImageButton.OnCheckedChangeListener listener = new ToggleImageButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(final ToggleImageButton buttonView, final boolean state) {
                final DualPaneActivity activity=fragment.getHostActivity();
                if (activity!=null && activity.isDualPane()){
                    activity.setRightPaneVisible(state);
                    preferences.edit().putBoolean("defVis", state).apply();
                } else {
                    if (state) {
                        final Intent i = new Intent();
                        i.setClass(fragment.getContext(), GridActivity.DetailsActivity.class);
                        i.putExtras(fragment.getArguments());
                        fragment.startActivity(i);
                        // Unchecking right after the launch makes the toggle act as a one-shot
                        // button on single-pane hosts.
                        buttonView.setChecked(false);
                    }
                }
            }
        };
        defsToggle.setOnCheckedChangeListener(listener);
        // Running the listener once with the restored state applies it at once; in dual pane this
        // sets the right pane's visibility to match the stored value.
        listener.onCheckedChanged(defsToggle, defsToggle.isChecked());
        defsToggle.setBitmap(R.drawable.lst);
    }

    @Override
    public int getCategory() {
        return 0;
    }

    @Override
    public byte getTypeCode() {
        // Must stay 2, this type's position plus one in the GridTypes table.
        return 2;
    }

    @Override
    public boolean hasClueList() {
        return true;
    }
}
