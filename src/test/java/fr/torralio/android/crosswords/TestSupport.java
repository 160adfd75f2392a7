package fr.torralio.android.crosswords;

import android.app.Activity;
import android.content.Context;
import android.view.KeyEvent;

import com.google.android.gms.games.Games;

import fr.torralio.android.crosswords.cache.GridCacheProvider;
import fr.torralio.android.crosswords.cache.GridDownloaderProvider;
import fr.torralio.android.crosswords.games.GamesSubmitter;
import fr.torralio.android.crosswords.games.ScoreProvider;
import fr.torralio.android.crosswords.notifications.PushNotifierProvider;
import fr.torralio.android.crosswords.search.SearchProviders;

import gameserver.GameServer;
import gameserver.PackWriter;

import java.io.File;
import java.lang.reflect.Field;
import java.util.Arrays;

/** Shared test set-up: a fresh process state and pack files in the app's grid folder. */
public final class TestSupport {

    /**
     * Robolectric keeps static fields from one test to the next; the app's process-wide
     * singletons are dropped so that each test starts as a new process would.
     */
    public static void newProcess() {
        try {
            clear(GridCacheProvider.class, "instance");
            clear(GridDownloaderProvider.class, "instance");
            clear(ScoreProvider.class, "instance");
            clear(PushNotifierProvider.class, "instance");
            clear(SearchProviders.class, "providers");
            Field f = GamesSubmitter.class.getDeclaredField("lastScore");
            f.setAccessible(true);
            f.setLong(null, 0L);
            f = GamesSubmitter.class.getDeclaredField("reported");
            f.setAccessible(true);
            Arrays.fill((boolean[]) f.get(null), false);
            f = fr.torralio.android.crosswords.ads.InterstitialAdController.class.getDeclaredField("skipCount");
            f.setAccessible(true);
            f.setInt(null, 0);
            f = SettingsStore.class.getDeclaredField("values");
            f.setAccessible(true);
            ((java.util.Map<?, ?>) f.get(null)).clear();
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        AppResources.clearCache();
        Games.Achievements.unlocked.clear();
        Games.Leaderboards.scores.clear();
    }

    private static void clear(Class<?> owner, String name) throws ReflectiveOperationException {
        Field f = owner.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, null);
    }

    /** The stand-in game server on the port the app's resources name, back to its data. */
    public static GameServer server() throws Exception {
        return GameServer.start().reset();
    }

    /**
     * Writes stubs/gameserver/packs/&lt;name&gt;.txt as pack id (version 1, free) where the app
     * keeps its downloaded packs; options are pack lines as field, value pairs (e.g. "ads", "2").
     */
    public static File installPack(Context ctx, String name, int id, String... options) throws Exception {
        File out = new File(ctx.getDir("grd_data", Context.MODE_PRIVATE), "cw_" + id + ".cgs");
        PackWriter pack = PackWriter.read(new File("stubs/gameserver/packs/" + name + ".txt"));
        for (int i = 0; i + 1 < options.length; i += 2) {
            pack.set(options[i], options[i + 1]);
        }
        pack.write(out, id, 1, 0);
        return out;
    }

    /** Presses keys on a screen as a user would: letters A-Z, and '<', '>', '^', 'v' for the arrows. */
    public static void pressKeys(Activity screen, String keys) {
        for (char c : keys.toCharArray()) {
            int code = c == '<' ? KeyEvent.KEYCODE_DPAD_LEFT : c == '>' ? KeyEvent.KEYCODE_DPAD_RIGHT
                    : c == '^' ? KeyEvent.KEYCODE_DPAD_UP : c == 'v' ? KeyEvent.KEYCODE_DPAD_DOWN : KeyEvent.KEYCODE_A + c - 'A';
            screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
            screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
        }
    }
}
