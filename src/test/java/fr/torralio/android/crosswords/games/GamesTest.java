/*
 * Exercises sign-in, the games menu, and score submission through the catalogue's options menu and
 * the play screen, with the Games class recording unlocked achievements and leaderboard scores.
 * Each test starts from a fresh process and a catalogue whose menu was created once. Visibility is
 * checked after running onPrepareOptionsMenu again. solveGrid plays pack 5's first grid to the end
 * and returns the rating dialog's intent; building that dialog submits the total score and
 * achievements. A restart rebuilds the tracker and returns the total score it recovered.
 */
package fr.torralio.android.crosswords.games;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.Menu;

import com.android.internal.view.menu.MenuBuilder;
import com.google.android.gms.games.Games;

import fr.torralio.android.crosswords.GridActivity;
import fr.torralio.android.crosswords.GridSelectionActivity;
import fr.torralio.android.crosswords.R;
import fr.torralio.android.crosswords.RateActivity;
import fr.torralio.android.crosswords.Settings;
import fr.torralio.android.crosswords.TestSupport;
import fr.torralio.android.crosswords.cache.GridCacheProvider;
import fr.torralio.android.crosswords.games2.ScoreTracker;

import java.io.File;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class GamesTest {
    private static final String LEADERBOARD = "CgkIiIeL3uwMEAIQEA";
    private final Context ctx = RuntimeEnvironment.getApplication();
    private GridSelectionActivity catalogue;
    private Menu menu;

    @Before
    public void setUp() {
        TestSupport.newProcess();
        catalogue = Robolectric.buildActivity(GridSelectionActivity.class).setup().get();
        // The menu is created once here; visible() re-prepares it so each check sees the current
        // sign-in state.
        menu = new MenuBuilder(catalogue);
        catalogue.onCreateOptionsMenu(menu);
    }

    private boolean visible(int item) {
        catalogue.onPrepareOptionsMenu(menu);
        return menu.findItem(item).isVisible();
    }

    private ShadowActivity.IntentForResult select(int item) {
        catalogue.onOptionsItemSelected(menu.findItem(item));
        return shadowOf(catalogue).getNextStartedActivityForResult();
    }

    @Test
    public void signInShowsTheGamesMenuAndSavesThePlayerNameSignOutHidesIt() {
        assertTrue(visible(R.id.gs_connect));
        assertFalse(visible(R.id.gs_menu));
        select(R.id.gs_connect);
        assertFalse(visible(R.id.gs_connect));
        assertTrue(visible(R.id.gs_menu));
        // Signing in stores the player's name in the app's settings.
        assertEquals("Local player", Settings.getPlayerName(ctx));
        select(R.id.gs_disconnect);
        assertTrue(visible(R.id.gs_connect));
        assertFalse(visible(R.id.gs_menu));
    }

    @Test
    public void leaderboardItemShowsTheLeaderboard() {
        select(R.id.gs_connect);
        ShadowActivity.IntentForResult shown = select(R.id.gs_leaderboard);
        assertEquals(Games.ACTION_SHOW_LEADERBOARD, shown.intent.getAction());
        assertEquals(LEADERBOARD, shown.intent.getStringExtra(Games.EXTRA_LEADERBOARD));
        // The leaderboard screen and the achievements screen are started with distinct request
        // codes, 31314 and 31313.
        assertEquals(31314, shown.requestCode);
    }

    @Test
    public void achievementsItemShowsTheAchievements() {
        select(R.id.gs_connect);
        ShadowActivity.IntentForResult shown = select(R.id.gs_achievements);
        assertEquals(Games.ACTION_SHOW_ACHIEVEMENTS, shown.intent.getAction());
        assertEquals(31313, shown.requestCode);
    }

    /** Solves the first grid of crossword pack 5 on the play screen; returns the end-of-game dialog's intent. */
    private Intent solveGrid() throws Exception {
        TestSupport.installPack(ctx, "crosswords", 5);
        GridCacheProvider.getGridCache(ctx).load();
        Intent open = new Intent(ctx, GridActivity.class).putExtras(GridActivity.createGridArgs(5, 0)).putExtra("title", "Pack");
        GridActivity play = Robolectric.buildActivity(GridActivity.class, open).setup().get();
        TestSupport.pressKeys(play, "><CATv<<AREv<<TEN");
        // The play screen's save thread scores the grid; the file alone may be the catalogue's first save.
        for (int i = 0; i < 200 && ScoreProvider.getScoreTracker().getTotalScore() == 0; i++) {
            Thread.sleep(25);
        }
        // The main looper then runs the screen's pending work, which starts the rating dialog read
        // below.
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(play).getNextStartedActivityForResult().intent;
    }

    @Test
    public void finishedGridIsScoredAndTheEndDialogSubmitsTotalAndAchievements() throws Exception {
        select(R.id.gs_connect);
        Intent rate = solveGrid();
        // Only building the rating dialog is needed for the submission to happen.
        Robolectric.buildActivity(RateActivity.class, rate).setup();
        // A crossword: 500 points, times 4 when solved within a minute, without help.
        assertEquals(Long.valueOf(2000), Games.Leaderboards.scores.get(LEADERBOARD));
        // Achievements 0 (a first grid) and 1 (a grid solved without help).
        assertEquals(Arrays.asList("CgkIiIeL3uwMEAIQAQ", "CgiPjFeR1czIFKQHLc"), Arrays.asList(Games.Achievements.unlocked.toArray()));
    }

    /** The catalogue's list task initializes the tracker once the cache is loaded. */
    private static long restart(Context ctx) {
        TestSupport.newProcess();
        GridCacheProvider.getGridCache(ctx).load();
        ScoreTracker tracker = ScoreProvider.getScoreTracker();
        tracker.initialize(ctx, GridCacheProvider.getGridCache(ctx));
        return tracker.getTotalScore();
    }

    @Test
    public void scoreStateIsRebuiltFromThePacksWithoutItsFileAndKeptAcrossARestart() throws Exception {
        solveGrid();
        // Without the "scmst" state file, the tracker must rebuild the 2000 points from the solved
        // grid kept in pack 5.
        ctx.deleteFile("scmst");
        assertEquals(2000, restart(ctx));
        // The rebuild writes the state file again, which the next restart reads.
        assertTrue(ctx.getFileStreamPath("scmst").exists());
        // Kept even once the pack is gone, as the saved state is read instead.
        assertTrue(new File(GridCacheProvider.getGridCache(ctx).getGridPath(5)).delete());
        assertEquals(2000, restart(ctx));
    }
}
