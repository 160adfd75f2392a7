/*
 * Handles draft grids with backup slots. The definitions toggle switches the grid view's draft
 * mode. Each selection change shows the cell's clue only when the "ndoku_clues" preference is on,
 * and sets the toggle from BitmaskGrid.isMask of the selected cell. onGridEvent turns the toggle
 * on for event code 42.
 */
package fr.torralio.android.crosswords.gridtype;

import android.content.SharedPreferences;
import android.widget.TextView;

import app.grid.BitmaskGrid;
import app.grid.Board;

import fr.torralio.android.common.StringUtils;
import fr.torralio.android.common.ToggleImageButton;
import fr.torralio.android.crosswords.PuzzleFragment;
import fr.torralio.android.crosswords.R;
import fr.torralio.android.crosswords.view.GridView;
import fr.torralio.android.crosswords.view.SelectionListener;

public class DraftGridType extends BackupGridType {

    @Override
    public void applyPreferences(final PuzzleFragment fragment, final SharedPreferences preferences) {
        final ToggleImageButton defsToggle = fragment.getDefsToggle();
        defsToggle.setBitmap(R.drawable.draft);
        defsToggle.setOnCheckedChangeListener(new ToggleImageButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(final ToggleImageButton buttonView, final boolean isChecked) {
                fragment.getGridView().setNDokuDrafModeEnabled(isChecked);
            }
        });

        final GridView gridView = fragment.getGridView();
        final TextView definitionText = fragment.getDefinitionView();
        // Read once here, so a later change to "ndoku_clues" takes effect only when
        // applyPreferences runs again.
        final boolean showClues = preferences.getBoolean("ndoku_clues", false);

        gridView.setOnSelectionChangedListener(new SelectionListener() {
            @Override
            public void onSelectionCleared() {
                definitionText.setText("");
            }

            @Override
            public void onSelectionChanged(final int row, final int col, final boolean across) {
                final Board grid=gridView.getGrid();
                // When clues are off, def stays null and nullToEmpty turns it into an empty text.
                final String def = showClues ? grid.getClue(row, col, across) : null;
                definitionText.setText(StringUtils.nullToEmpty(def));
                defsToggle.setChecked(BitmaskGrid.isMask(grid.getCellAt(row, col)));
            }

        });
    }

    @Override
    public void onGridEvent(final PuzzleFragment fragment, final int event, final int id) {
        // Only event 42 is acted on; every other event and the id are ignored.
        if (event==42){
            fragment.getDefsToggle().setChecked(true);
        }
    }

    @Override
    public int getCategory() {
        return 2;
    }

    @Override
    public byte getTypeCode() {
        // Must stay 3 to match this type's position in the GridTypes table.
        return 3;
    }
}
