/*
 * Drives the grid play screen and the catalogue under Robolectric to check when banners and
 * interstitials load and show. Each ad event is read back from log lines under the "AdsStandIn"
 * tag. Each test first resets process-wide state, then either installs crossword pack 5 and opens
 * its first grid, or starts the catalogue. The SettingsStore keys "bg" and "ed" set how an
 * interstitial is drawn: in the background after a timeout, at the end of the game, or not at all.
 * Time is moved on with idle, and a game is ended by typing its solution and closing the rating
 * dialog.
 */
package fr.torralio.android.crosswords.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static fr.torralio.android.crosswords.PlayScreenTest.idle;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

import fr.torralio.android.crosswords.GridActivity;
import fr.torralio.android.crosswords.GridSelectionActivity;
import fr.torralio.android.crosswords.R;
import fr.torralio.android.crosswords.RateActivity;
import fr.torralio.android.crosswords.SettingsStore;
import fr.torralio.android.crosswords.TestSupport;
import fr.torralio.android.crosswords.cache.GridCacheProvider;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class AdFlowTest {
    private final Context ctx = RuntimeEnvironment.getApplication();
    /**
     * Kept in a field so the first test can pause, stop and destroy the same activity and then
     * check that its banner was destroyed.
     */
    private ActivityController<GridActivity> screen;

    @Before
    public void setUp() {
        // Besides the singletons, this zeroes InterstitialAdController's static skip counter, so
        // the every-third-start count in the catalogue test begins at zero.
        TestSupport.newProcess();
    }

    /** Stand-in ad events ("interstitial shown", "banner load", ...) with their ad unit ids. */
    private static List<String> adLog(String event) {
        List<String> units = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("AdsStandIn")) {
            // The trailing space makes only a whole event name match. Index 2 is the third word,
            // so this relies on two-word event names such as "banner load pack-banner", where the
            // result is "pack-banner".
            if (item.msg.startsWith(event + " ")) {
                units.add(item.msg.split(" ")[2]);
            }
        }
        return units;
    }

    /** Opens the first grid of crossword pack 5 (pack lines in options) on the play screen. */
    private GridActivity openGrid(boolean noAds, String... options) throws Exception {
        // Options reach the pack as field/value line pairs. The pack is written as cw_5.cgs in the
        // grid folder.
        TestSupport.installPack(ctx, "crosswords", 5, options);
        // The cache is loaded after the pack is written so that pack 5 is known before the play
        // screen asks for it.
        GridCacheProvider.getGridCache(ctx).load();
        GridCacheProvider.getWordListCache(ctx).setNoAds(noAds);
        // createGridArgs(5, 0) names pack 5 and grid 0, the grid whose solution finishGame types.
        Intent open = new Intent(ctx, GridActivity.class).putExtras(GridActivity.createGridArgs(5, 0)).putExtra("title", "Pack");
        screen = Robolectric.buildActivity(GridActivity.class, open).setup();
        return screen.get();
    }

    /** Types the solution, closes the end-of-game dialog and hands its result to the play screen. */
    private static void finishGame(GridActivity play) {
        // Arrow keys move the cursor between the words CAT, ARE and TEN. Each letter is sent as
        // KEYCODE_A plus its offset from 'A', as a down event and an up event.
        TestSupport.pressKeys(play, "><CATv<<AREv<<TEN");
        idle(0);
        ShadowActivity.IntentForResult rate = shadowOf(play).getNextStartedActivityForResult();
        // The rating dialog is built from the very intent the play screen started, so it sees the
        // same extras.
        RateActivity dialog = Robolectric.buildActivity(RateActivity.class, rate.intent).setup().get();
        dialog.findViewById(R.id.close).performClick();
        // Hands the dialog's result code and intent back to the play screen, as the platform would
        // on return, which lets the play screen go on to its end-of-game ad.
        shadowOf(play).receiveResult(rate.intent, shadowOf(dialog).getResultCode(), shadowOf(dialog).getResultIntent());
    }

    @Test
    public void packWithAdsShowsItsBannerOnceLoadedAndTheInterstitialBeforeThePlayScreenEnds() throws Exception {
        // With "bg" at 0 and "ed" at 100, the interstitial is not shown in the background but is
        // kept for the end of the game, as the last test also shows.
        SettingsStore.put("bg", "0");
        SettingsStore.put("ed", "100");
        GridActivity play = openGrid(false, "banner", "pack-banner");
        ViewGroup holder = (ViewGroup) play.findViewById(R.id.ad_holder);
        // The banner holder stays hidden until its ad has loaded; 10500 ms of looper time is
        // enough for that load.
        assertEquals(View.GONE, holder.getVisibility());
        idle(10500);
        assertEquals(View.VISIBLE, holder.getVisibility());
        assertTrue(holder.getChildAt(0) instanceof AdView);
        // The banner's unit comes from the pack's "banner" line, not from the app's resources.
        assertEquals(Arrays.asList("pack-banner"), adLog("banner load"));

        finishGame(play);
        // The end-of-game interstitial uses the app's in-game unit id, whatever banner the pack
        // names.
        assertEquals(Arrays.asList(play.getString(R.string.ADMOB_INGAME_NOTEXT_INTERSTITIAL_ID)), adLog("interstitial shown"));
        // The screen stays open while the interstitial shows and finishes once 500 ms more have
        // passed.
        assertFalse(play.isFinishing());
        idle(500);
        assertTrue(play.isFinishing());
        screen.pause().stop().destroy();
        assertEquals(Arrays.asList("pack-banner"), adLog("banner destroy"));
    }

    @Test
    public void noAdsOwnedOrPackAdTypeTwoShowsNoAdAndEndsRightAfterTheDialog() throws Exception {
        // Covers both ways of having no ads. newProcess runs again on each pass so the second pass
        // does not inherit the first pass's cache or counters.
        for (boolean noAds : new boolean[] { false, true }) {
            TestSupport.newProcess();
            GridActivity play = noAds ? openGrid(true) : openGrid(false, "ads", "2");
            idle(10500);
            assertEquals(View.GONE, play.findViewById(R.id.ad_holder).getVisibility());
            finishGame(play);
            // Without an ad to wait for, the screen finishes within 200 ms of the dialog's result.
            idle(200);
            assertTrue(play.isFinishing());
            assertTrue(ShadowLog.getLogsForTag("AdsStandIn").isEmpty());
        }
    }

    /** Starts the catalogue; waits for its list task to load the startup ad or end (no server: error banner). */
    private void startCatalogue() throws InterruptedException {
        // The number of loads before this start is taken so the wait loop can tell when a new load
        // appears.
        int loads = adLog("interstitial load").size();
        GridSelectionActivity catalogue = Robolectric.buildActivity(GridSelectionActivity.class).setup().get();
        View error = catalogue.findViewById(R.id.err);
        // Waits up to 400 rounds of 25 ms real sleep plus 25 ms looper time, because the list task
        // runs off the main thread. The loop stops early once the error banner shows or a new
        // interstitial load is logged.
        for (int i = 0; i < 400 && error.getVisibility() != View.VISIBLE && adLog("interstitial load").size() == loads; i++) {
            Thread.sleep(25);
            idle(25);
        }
        // 100 ms more so that a freshly loaded startup ad can also show.
        idle(100);
    }

    @Test
    public void startupInterstitialShowsOnEveryThirdCatalogueStartUnlessNoAdsIsOwned() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(ctx).edit().putBoolean("gfCustomrAsk", false).commit();
        GridCacheProvider.getGridCache(ctx).load();
        GridCacheProvider.getWordListCache(ctx).setNoAds(true);
        startCatalogue();
        // With no-ads owned, not even a load is logged.
        assertTrue(ShadowLog.getLogsForTag("AdsStandIn").isEmpty());

        GridCacheProvider.getWordListCache(ctx).setNoAds(false);
        String unit = ctx.getString(R.string.ADMOB_STARTUP_INTERSTITIAL_ID);
        // Cumulative shown counts after each of four starts. The ad loads every time, but only the
        // first and fourth starts show it, so every third start shows one.
        int[] shownAfter = { 1, 1, 1, 2 };
        for (int start = 0; start < shownAfter.length; start++) {
            startCatalogue();
            assertEquals(start + 1, adLog("interstitial load").size());
            assertEquals(shownAfter[start], adLog("interstitial shown").size());
        }
        assertEquals(Arrays.asList(unit, unit), adLog("interstitial shown"));
    }

    private static AdListener listenerOf(InterstitialAdController controller) throws Exception {
        // Reads the controller's private interstitial and then that ad's listener, so the test can
        // report a load failure as the ad library would.
        Field f = InterstitialAdController.class.getDeclaredField("interstitial");
        f.setAccessible(true);
        Object ad = f.get(controller);
        f = InterstitialAd.class.getDeclaredField("listener");
        f.setAccessible(true);
        return (AdListener) f.get(ad);
    }

    @Test
    public void chainHandsTheDrawnStateToTheNextAdWhenALoadFails() throws Exception {
        GridActivity play = openGrid(false);
        SettingsStore.put("bg", "0");
        SettingsStore.put("ed", "100");
        InterstitialAdController first = new InterstitialAdController(play, "first");
        AdChain chain = new AdChain(play, Arrays.<AdController>asList(first, new InterstitialAdController(play, "second")).iterator());
        // The draw happens here, while "ed" is 100.
        chain.restoreState(null);
        // "ed" is set to 0 before the failure, so the second ad can only show at the end if it
        // takes over the drawn state instead of drawing again.
        SettingsStore.put("ed", "0");
        listenerOf(first).onAdFailedToLoad(3);
        // Not shown in the background; it waits for the trigger.
        idle(3000);
        assertFalse(adLog("interstitial shown").contains("second"));
        chain.onTrigger();
        assertTrue(adLog("interstitial shown").contains("second"));
        assertFalse(adLog("interstitial shown").contains("first"));
        idle(500);
        assertTrue(play.isFinishing());
    }

    /**
     * Each ad's draw is made when restoreState runs, using the "bg" and "ed" values of that
     * moment.
     */
    @Test
    public void drawShowsTheAdInTheBackgroundAfterItsTimeoutAtTheEndOfTheGameOrNever() throws Exception {
        GridActivity play = openGrid(false);
        SettingsStore.put("bg", "100");
        InterstitialAdController background = new InterstitialAdController(play, "background");
        background.restoreState(null);
        // With "bg" at 100, nothing shows within 2000 ms, but the ad shows before 3000 ms have
        // passed.
        idle(2000);
        assertFalse(adLog("interstitial shown").contains("background"));
        idle(1000);
        assertTrue(adLog("interstitial shown").contains("background"));
        // Once the background ad has shown, back is not consumed and the screen stays open.
        assertFalse(background.onBackPressed());
        assertFalse(play.isFinishing());

        SettingsStore.put("bg", "0");
        SettingsStore.put("ed", "100");
        InterstitialAdController end = new InterstitialAdController(play, "end");
        end.restoreState(null);
        idle(3000);
        assertFalse(adLog("interstitial shown").contains("end"));
        // With "ed" at 100, back is consumed and shows the waiting ad; the screen then finishes
        // 500 ms later.
        assertTrue(end.onBackPressed());
        assertTrue(adLog("interstitial shown").contains("end"));
        idle(500);
        assertTrue(play.isFinishing());

        SettingsStore.put("ed", "0");
        new InterstitialAdController(play, "none").restoreState(null);
        idle(3000);
        // With both values at 0, the ad is never even loaded.
        assertFalse(adLog("interstitial load").contains("none"));
    }
}
