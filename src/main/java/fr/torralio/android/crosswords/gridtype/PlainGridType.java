/*
 * Plain solver grid: it keeps SolverGridType's clue display and solver menu entries but hides the
 * definitions toggle; its type code 1 matches the first entry of the GridTypes table.
 */
package fr.torralio.android.crosswords.gridtype;

import android.content.SharedPreferences;
import android.view.View;

import fr.torralio.android.crosswords.PuzzleFragment;

public class PlainGridType extends SolverGridType {

    public PlainGridType() {
    }

    @Override
    public void applyPreferences(final PuzzleFragment fragment, final SharedPreferences preferences) {
        super.applyPreferences(fragment,preferences);
        fragment.getDefsToggle().setVisibility(View.GONE);
    }

    @Override
    public int getCategory() {
        return 1;
    }

    @Override
    public byte getTypeCode() {
        return 1;
    }
}
