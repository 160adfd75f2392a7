// Stand-in for the Play Games sign-in helper (not served by the registry), the base class of
// games/GamesHelper. A sign-in the user starts (e()) always succeeds with a local player, who is
// remembered in the app's preferences until sign-out (d()), so that a later start (c(Activity))
// with connect-on-start set reconnects without asking; with no remembered player that automatic
// connection fails. Stop (a(Activity)) disconnects. Callbacks run synchronously.
package c.b.c.a.a;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.Player;

public class a_2 {
    /** Sign-in listener: a() signed in, b() sign-in failed. */
    public interface b_2 {
        void a();

        void b();
    }

    private static final String PREFS = "games_standin";
    private static final String KEY_PLAYER = "player";
    static final String LOCAL_PLAYER = "Local player";

    private final Context context;
    private final int clients;
    private final GoogleApiClient client = new GoogleApiClient();
    private b_2 listener;
    private Player player;
    private boolean connectOnStart = true;
    private boolean debugLog;
    private boolean userStarted;

    /** clients: the services asked for (1 = games). */
    public a_2(Activity activity, int clients) {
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
            listener.a();
        }
    }

    /** Start: with connect-on-start set, reconnects the remembered player. */
    public void c(Activity activity) {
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
                listener.b();
            }
        }
    }

    /** Stop: disconnects; the player stays remembered. */
    public void a(Activity activity) {
        client.disconnect();
        player = null;
    }

    /** Sign-out: disconnects and forgets the player. */
    public void d() {
        client.disconnect();
        player = null;
        prefs().edit().remove(KEY_PLAYER).commit();
        log("signed out");
    }

    /** Sign-in started by the user: succeeds with the local player. */
    public void e() {
        userStarted = true;
        prefs().edit().putString(KEY_PLAYER, LOCAL_PLAYER).commit();
        connected(LOCAL_PLAYER);
    }

    public GoogleApiClient i() {
        return client;
    }

    /** Connect-on-start flag. */
    public boolean j() {
        return connectOnStart;
    }

    /** The signed-in player, null when not connected. */
    public Player k() {
        return client.isConnected() ? player : null;
    }

    /** True when the last sign-in was started by the user rather than on start. */
    public boolean m() {
        return userStarted;
    }

    public void c(boolean connectOnStart) {
        this.connectOnStart = connectOnStart;
    }

    /** Debug logging. */
    public void a(boolean debugLog) {
        this.debugLog = debugLog;
    }

    /** The listener may be null. */
    public void a(b_2 listener) {
        this.listener = listener;
    }

    /** The stand-in opens no sign-in screen, so no activity result is its own. */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }
}
