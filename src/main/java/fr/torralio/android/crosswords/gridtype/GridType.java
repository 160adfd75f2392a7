/*
 * Base of the per-grid-type behaviour: subclasses configure the puzzle fragment from preferences,
 * adjust and handle the options menu, and report a category and a type code. Callers should check
 * hasClueList before calling getClues, since the default getClues throws.
 */
package fr.torralio.android.crosswords.gridtype;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.Menu;
import android.view.MenuItem;

import app.grid.Board;

import fr.torralio.android.crosswords.PuzzleFragment;
import fr.torralio.android.crosswords.view.GridView;

@SuppressWarnings({"MethodMayBeStatic"})
public abstract class GridType {
    // Hook run by GridTypes.getByCode before it returns a shared instance; here it does nothing
    // and returns the same object.
    public GridType prepare(){
        return this;
    }
    public abstract void updateMenu(final Menu menu, final Board grid, final GridView gridView);

    public void onGridEvent(final PuzzleFragment fragment, final int event, final int id) {

    }

    public abstract void applyPreferences(final PuzzleFragment fragment, final SharedPreferences preferences);

    public abstract boolean onMenuItemSelected(final MenuItem menuItem, final Board grid, final GridView gridView);

    public abstract int getCategory();

    public abstract byte getTypeCode();

    public boolean hasClueList(){
        return false;
    }

    // Throws IllegalArgumentException unless a subclass overrides it, as CluedGridType does.
    public String getClues(final Context context,final Board grid){
        throw new IllegalArgumentException("No clues for this grid type!");
    }


}
