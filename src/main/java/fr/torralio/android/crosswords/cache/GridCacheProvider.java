/*
 * Lazily creates one process-wide GridCache and hands out it or its ProductStore;
 * createWordListCache instead builds a separate ProductStore with no GridCache behind it.
 */
package fr.torralio.android.crosswords.cache;

import android.content.Context;

public class GridCacheProvider {
    private static GridCache instance;

    public static ProductStore getWordListCache(Context ctx) {
        return getGridCache(ctx).getWordListCache();
    }

    public static GridCache getGridCache(Context ctx) {
        if (instance == null) {
            instance = new GridCache(ctx);
        }
        return instance;
    }

    public static ProductStore createWordListCache(Context ctx) {
        return new ProductStore(ctx, null);
    }
}
