/*
 * A concrete ExtendedGridRenderer with no members of its own; it is built for grid type 3.
 */
package fr.torralio.android.crosswords.view;

/**
 * Non specific grid renderer.
 */
public class SimpleGridRenderer extends ExtendedGridRenderer {
    public SimpleGridRenderer(GridView view) {
        super(view);
    }
}
