/*
 * Maps a grid type byte to a new renderer for the given view: 1 to 4 each select one class, and
 * any other value throws IllegalArgumentException naming the type.
 */
package fr.torralio.android.crosswords.view;

/**
 * {@link BaseGridRenderer} instance factory
 */
public final class GridRendererFactory {
    public static BaseGridRenderer create(byte type, GridView view) {
        switch (type) {
            case 1:
                return new ClueCellRenderer(view);
            case 2:
                return new NumberGrid(view);
            case 3:
                return new SimpleGridRenderer(view);
            case 4:
                return new CrosswordEditor(view);
        }
        throw new IllegalArgumentException("Unsupported grid type "
                + "(GR" + type + ")");
    }
}
