/*
 * Tries to build a GamesHelper-backed client and logs any exception, returning a NullGameClient
 * instead, so callers never receive null.
 */
package fr.torralio.android.crosswords.games2;

import android.app.Activity;
import android.util.Log;

import fr.torralio.android.crosswords.games.GamesHelper;

public class GameClientFactory {

    public static GameClient create(Activity activity, GameClient.Listener listener) {
        try {
            return new GamesHelper(activity, listener);
        }catch (Exception e){
            Log.d("NGHS_CW", "", e);
        }
        return new NullGameClient();
    }
}
