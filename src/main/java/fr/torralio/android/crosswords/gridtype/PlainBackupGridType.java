/*
 * Plain grid with backup slots: it hides the definitions toggle and sets no selection listener, so
 * no clue text is shown, while save and restore come from BackupGridType.
 */
package fr.torralio.android.crosswords.gridtype;

import android.content.SharedPreferences;
import android.view.View;

import fr.torralio.android.crosswords.PuzzleFragment;

public class PlainBackupGridType extends BackupGridType {
    public PlainBackupGridType() {
    }

    @Override
    public void applyPreferences(final PuzzleFragment fragment, final SharedPreferences preferences) {
        fragment.getDefsToggle().setVisibility(View.GONE);
    }

    @Override
    public int getCategory() {
        return 5;
    }

    @Override
    public byte getTypeCode() {
        // Must stay 4, matching its position in the GridTypes table.
        return 4;
    }
}
