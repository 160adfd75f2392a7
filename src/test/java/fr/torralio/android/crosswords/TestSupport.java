package fr.torralio.android.crosswords;

import android.content.Context;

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
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        AppResources.clearCache();
        Games.h.unlocked.clear();
        Games.i.scores.clear();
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
     * keeps its downloaded packs.
     */
    public static File installPack(Context ctx, String name, int id) throws Exception {
        File out = new File(ctx.getDir("grd_data", Context.MODE_PRIVATE), "cw_" + id + ".cgs");
        PackWriter.read(new File("stubs/gameserver/packs/" + name + ".txt")).write(out, id, 1, 0);
        return out;
    }
}
