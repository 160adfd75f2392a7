// Stand-in for the Play Games sign-in helper (not served by the registry), the base class of
// games/GamesHelper. A sign-in the user starts (beginUserInitiatedSignIn()) always succeeds with a
// local player, who is remembered in the app's preferences until signOut(), so that a later
// onStart(Activity) with connect-on-start set reconnects without asking; with no remembered player
// that automatic connection fails. onStop(Activity) disconnects. Callbacks run synchronously.
package com.google.example.games.basegameutils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.Player;

public class GameHelper {
    /** Sign-in listener. */
    public interface GameHelperListener {
        void onSignInSucceeded();

        void onSignInFailed();
    }

    private static final String PREFS = "games_standin";
    private static final String KEY_PLAYER = "player";
    static final String LOCAL_PLAYER = "Local player";

    private final Context context;
    private final int clients;
    private final GoogleApiClient client = new GoogleApiClient();
    private GameHelperListener listener;
    private Player player;
    private boolean connectOnStart = true;
    private boolean debugLog;
    private boolean userStarted;

    /** clients: the services asked for (1 = games). */
    public GameHelper(Activity activity, int clients) {
        this.context = activity.getApplicationContext();
        this.clients = clients;
    }

    private SharedPreferences prefs() {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    private void log(String msg) {
        if (debugLog) {
            Log.d("GamesStandIn", msg + " (clients " + clients + ")");
        }
    }

    private void connected(String name) {
        player = new Player(name);
        client.connect();
        log("signed in as " + name);
        if (listener != null) {
            listener.onSignInSucceeded();
        }
    }

    /** Start: with connect-on-start set, reconnects the remembered player. */
    public void onStart(Activity activity) {
        if (!connectOnStart || client.isConnected()) {
            return;
        }
        userStarted = false;
        String name = prefs().getString(KEY_PLAYER, null);
        if (name != null) {
            connected(name);
        } else {
            log("no player signed in");
            if (listener != null) {
                listener.onSignInFailed();
            }
        }
    }

    /** Stop: disconnects; the player stays remembered. */
    public void onStop(Activity activity) {
        client.disconnect();
        player = null;
    }

    /** Sign-out: disconnects and forgets the player. */
    public void signOut() {
        client.disconnect();
        player = null;
        prefs().edit().remove(KEY_PLAYER).commit();
        log("signed out");
    }

    /** Sign-in started by the user: succeeds with the local player. */
    public void beginUserInitiatedSignIn() {
        userStarted = true;
        prefs().edit().putString(KEY_PLAYER, LOCAL_PLAYER).commit();
        connected(LOCAL_PLAYER);
    }

    public GoogleApiClient getApiClient() {
        return client;
    }

    /** Connect-on-start flag. */
    public boolean getConnectOnStart() {
        return connectOnStart;
    }

    /** The signed-in player, null when not connected. */
    public Player getCurrentPlayer() {
        return client.isConnected() ? player : null;
    }

    /** True when the last sign-in was started by the user rather than on start. */
    public boolean isUserInitiatedSignIn() {
        return userStarted;
    }

    public void setConnectOnStart(boolean connectOnStart) {
        this.connectOnStart = connectOnStart;
    }

    /** Debug logging. */
    public void enableDebugLog(boolean debugLog) {
        this.debugLog = debugLog;
    }

    /** The listener may be null. */
    public void setup(GameHelperListener listener) {
        this.listener = listener;
    }

    /** The stand-in opens no sign-in screen, so no activity result is its own. */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }
}
