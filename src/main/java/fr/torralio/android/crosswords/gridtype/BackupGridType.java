/*
 * Adds a backup-slot menu to grid types. updateMenu shows the backup entry when the grid file has
 * blocks, and onMenuItemSelected sends both the restore and the save entry to one shared slot
 * dialog. The dialog lists one slot per block of the grid file. The chosen slot index goes to
 * Board.load or Board.saveCells while the grid file's lock is held. Subclasses still supply
 * applyPreferences, getCategory and getTypeCode.
 */
package fr.torralio.android.crosswords.gridtype;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import app.grid.Board;

import fr.torralio.android.crosswords.AppDialogs;
import fr.torralio.android.crosswords.R;
import fr.torralio.android.crosswords.view.GridView;

public abstract class BackupGridType extends GridType {
    @Override
    public void updateMenu(final Menu menu, final Board grid, final GridView gridView) {
        final MenuItem item = menu.findItem(R.id.backup_states);
        if (item != null) {
            // getBpSt() is the number of backup slots; with zero slots the backup menu stays
            // hidden.
            item.setVisible(grid.getGridFile().getBlockCount() > 0);
        }
    }

    @Override
    public boolean onMenuItemSelected(final MenuItem menuItem, final Board grid, final GridView gridView) {
        // Both entries open the same slot dialog and differ only in the restore flag; any other
        // item returns false so the caller can handle it.
        switch (menuItem.getItemId()) {
            case R.id.backup_states_restore:
                showBackupDialog(gridView.getContext(), grid, gridView, true);
                return true;
            case R.id.backup_states_save:
                showBackupDialog(gridView.getContext(), grid, gridView, false);
                return true;
            default:
                return false;
        }
    }

    /**
     * Builds one label per block, numbered from 1 for display while the click index stays 0-based:
     * with 3 blocks the labels read slots 1 to 3, and picking the second passes 1 to load or
     * saveCells.
     */
    private void showBackupDialog(final Context context, final Board grid, final GridView gridView, final boolean restore) {
        final String[] items = new String[grid.getGridFile().getBlockCount()];
        for (int i = 0; i < items.length; i++) {
            items[i] = context.getString(R.string.backup_states_slot, i + 1);
        }
        new AlertDialog.Builder(context)
                .setTitle(R.string.backup_states_slot_title)
                .setItems(items
                        , new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, final int which) {
                        try {
                            if (restore) {
                                // Locks the object returned by getGridFile(), so a load or store
                                // cannot overlap other code that locks the same object.
                                synchronized (grid.getGridFile()) {
                                    grid.load(which);
                                }
                                // After a restore the solved state is rechecked and the view
                                // redrawn with postInvalidate, outside the lock, so the loaded
                                // cells appear on screen.
                                grid.checkSolved();
                                gridView.postInvalidate();
                            } else {
                                synchronized (grid.getGridFile()) {
                                    grid.saveCells(which);
                                }
                                Toast.makeText(context, R.string.saved, Toast.LENGTH_SHORT).show();
                            }
                        } catch (final Exception e) {
                            // Any failure from loading or saving is reported through
                            // AppDialogs.showMessage rather than escaping the click handler.
                            AppDialogs.showMessage(context, "", e);
                        }
                    }
                })
                .show();
    }

}
