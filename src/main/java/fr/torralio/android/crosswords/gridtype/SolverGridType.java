/*
 * Shared behaviour for solvable grids. A selection listener writes the clue for the selected cell
 * and direction into the definition view. updateMenu reveals the solution, search and report-error
 * entries, and onMenuItemSelected acts on the GridView's current selection. Report and search read
 * the selected line through ConstrainedGrid.lineCursor, so the board must be a ConstrainedGrid for
 * them. Search opens a dialog listing, for each provider, a word query and, when the provider is
 * available, a clue query.
 */
package fr.torralio.android.crosswords.gridtype;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TextView;
import android.widget.Toast;

import app.grid.Board;
import app.grid.ConstrainedGrid;

import fr.torralio.android.common.StringUtils;
import fr.torralio.android.crosswords.AppDialogs;
import fr.torralio.android.crosswords.PuzzleFragment;
import fr.torralio.android.crosswords.R;
import fr.torralio.android.crosswords.search.SearchProvider;
import fr.torralio.android.crosswords.search.SearchProviders;
import fr.torralio.android.crosswords.view.GridView;
import fr.torralio.android.crosswords.view.SelectionListener;

public abstract class SolverGridType extends GridType {

    @Override
    public void applyPreferences(final PuzzleFragment fragment, final SharedPreferences preferences) {
        final GridView gridView = fragment.getGridView();
        final TextView definitionText = fragment.getDefinitionView();
        gridView.setOnSelectionChangedListener(new SelectionListener() {
            @Override
            public void onSelectionCleared() {
                definitionText.setText("");
            }

            @Override
            public void onSelectionChanged(final int row, final int col, final boolean across) {
                // A cell with no clue yields an empty text instead of null.
                final String text = StringUtils.nullToEmpty(gridView.getGrid().getClue(row, col, across));
                definitionText.setText(text);
            }

        });
    }

    @Override
    public void updateMenu(final Menu menu, final Board grid, final GridView gridView) {
        // Only reveals items present in the menu; none of them is hidden here.
        final MenuItem solutionItem = menu.findItem(R.id.solution_word);
        if (solutionItem != null) {
            solutionItem.setVisible(true);
        }
        final MenuItem searchItem = menu.findItem(R.id.search);
        if (searchItem != null) {
            searchItem.setVisible(true);
        }
        final MenuItem reportError = menu.findItem(R.id.report_error);
        if (reportError != null) {
            reportError.setVisible(true);
        }
    }

    @Override
    public boolean onMenuItemSelected(final MenuItem menuItem, final Board grid, final GridView gridView) {
        final Context ctx = gridView.getContext();
        final int col = gridView.getSelectedCol();
        final int row = gridView.getSelectedRow();
        final boolean across = gridView.isAcross();
        switch (menuItem.getItemId()) {
            case R.id.report_error:
                // A row or column of -1 means no cell is selected, which shows the no_word toast
                // instead.
                if (col != -1 && row != -1) {
                    final String line = grid.getClue(row, col, across);
                    final ConstrainedGrid constrained = (ConstrainedGrid) grid;
                    final String word = constrained.lineCursor(row, col, across).format(false).trim();
                    final String quote = constrained.lineCursor(row, col, across).format(true).trim();
                    // The report text joins position, clue and word: row 3, column 5, clue
                    // "Capital" and word "PARIS" give "3x5 Capital / PARIS"; an empty trimmed word
                    // drops the " / " part.
                    AppDialogs.createReportErrorDialog(ctx, grid, row + "x" + col + " " + line + (StringUtils.isEmpty(word) ? "" : (" / " + word)), quote).show();
                } else {
                    Toast.makeText(ctx, R.string.no_word, Toast.LENGTH_SHORT).show();
                }
                return true;
            case R.id.search:
                if (col != -1 && row != -1) {
                    final String clue = grid.getClue(row, col, across);
                    final String word = ((ConstrainedGrid) grid).lineCursor(row, col, across).format(false);
                    final String wildcardWord = word.replace(' ', '_');
                    final SearchProvider[] providersList = SearchProviders.getProviders(ctx);
                    // Starts with one item per provider and adds one more per available provider:
                    // 3 providers of which 2 are available give 5 items.
                    int itemCount = providersList.length;
                    for (final SearchProvider searchProvider : providersList) {
                        if (searchProvider.isAvailable()) {
                            itemCount++;
                        }
                    }
                    final String[] items = new String[itemCount];
                    final SearchProvider[] providers = new SearchProvider[itemCount];
                    final boolean[] isClueItem = new boolean[itemCount];

                    // items, providers and isClueItem share indices, so which selects one entry from
                    // each.
                    int idx = 0;
                    // This fill must get the same isAvailable results as the counting loop, or the
                    // arrays sized from that count no longer match the entries written.
                    for (final SearchProvider provider : providersList) {
                        final String defLabel = " (" + provider.getLabel() + ")";
                        // The displayed word shows blanks as underscores; the query itself is
                        // built from the unchanged word on click.
                        items[idx] = wildcardWord + defLabel;
                        providers[idx] = provider;
                        isClueItem[idx] = false;
                        idx++;

                        if (provider.isAvailable()) {
                            items[idx] = clue + defLabel;
                            providers[idx] = provider;
                            isClueItem[idx] = true;
                            idx++;
                        }
                    }

                    final AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
                    builder.setItems(items, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(final DialogInterface dialog, final int which) {
                            final SearchProvider provider = providers[which];
                            String query;
                            if (isClueItem[which]) {
                                query = clue;
                            } else {
                                // only the word gets its blanks turned into the provider's wildcard
                                query = word;
                                // A provider's single-character wildcard wins, and its general
                                // wildcard is used only when that is 0; with both 0 the blanks
                                // stay spaces. "PA IS" with single wildcard '?' becomes "PA?IS".
                                char wc = provider.getSingleWildcard();
                                if (wc == 0) {
                                    wc = provider.getWildcard();
                                }
                                if (wc != 0) {
                                    query = query.replace(' ', wc);
                                }
                            }
                            provider.search(query);
                        }
                    });
                    final AlertDialog dialog = builder.create();
                    dialog.show();
                } else {
                    Toast.makeText(ctx, R.string.no_word, Toast.LENGTH_SHORT).show();
                }

                return true;
            // The selected line goes to ConstrainedGrid.clearLine, after which the solved state is
            // rechecked and the view redrawn.
            case R.id.solution_word:
                ((ConstrainedGrid) grid).clearLine(row, col, across);
                grid.checkSolved();
                gridView.postInvalidate();
                return true;
        }
        // Items not handled here return false so the caller can process them.
        return false;
    }
}
