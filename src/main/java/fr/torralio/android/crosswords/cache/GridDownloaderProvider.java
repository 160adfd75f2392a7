/*
 * Lazily builds one process-wide GridDownloader from the mirror list and the vote and stats URLs
 * in the app resources, wired to the shared GridCache and ScoreProvider's ScoreTracker; later
 * calls return that instance whatever Context they pass.
 */
package fr.torralio.android.crosswords.cache;

import android.content.Context;

import fr.torralio.android.crosswords.R;
import fr.torralio.android.crosswords.games.ScoreProvider;

public class GridDownloaderProvider {
    private static GridDownloader instance;

    public static GridDownloader getGridDownloader(Context ctx) {
        if(instance == null) {
            instance = new GridDownloader(
                    ctx.getResources().getStringArray(R.array.server_dl_mirrors),
                    ctx.getString(R.string.voteURL),
                    ctx.getString(R.string.statsURL),
                    GridCacheProvider.getGridCache(ctx),
                    ScoreProvider.getScoreTracker());
        }
        return instance;
    }
}
