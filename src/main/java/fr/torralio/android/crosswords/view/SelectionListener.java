package fr.torralio.android.crosswords.view;

public interface SelectionListener {
    /**
     * Used to notify of selection changes.
     * <b>WARNING</b> do not forget to remove the SelectionListener from the registered {@link BaseGridRenderer}
     * instance, else a reference to the listener will be held by the renderer.
     *
     * @param row       new selected row
     * @param col       new selected col
     * @param across    selection direction, true for across
     */
    void onSelectionChanged(int row, int col, boolean across);

    /**
     * Called when the selection is reset to no cell. Direction then reverts to across.
     */
    void onSelectionCleared();
}
