/*
 * Checks the requests the play and rate screens send to the test game server, and the clue word
 * search chooser. setUp saves progress into pack 102's first grid through GridFile and loads the
 * grid cache. It then opens GridActivity directly on that grid and moves the selection down a row.
 * Each test fires a menu item, drives the resulting dialog or screen, and waits up to 5 s for the
 * expected request at the server.
 */
package fr.torralio.android.crosswords;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.RatingBar;

import app.grid.Board;
import app.grid.GridFile;

import fr.torralio.android.crosswords.cache.GridCacheProvider;

import gameserver.GameServer;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** The play screen's calls to the stand-in game server, and its word search. */
@RunWith(RobolectricTestRunner.class)
public class PlayServerJobsTest {
	/**
	 * Receives the app's requests; the tests assert that awaitRequest finds a matching one within
	 * its timeout.
	 */
	private GameServer server;
	private Context ctx;
	private GridActivity activity;

	/** Opens the first grid of pack 102 (CAT / ARE / TEN), with A and R entered on its second row. */
	@Before
	public void setUp() throws Exception {
		TestSupport.newProcess();
		server = TestSupport.server();
		ctx = RuntimeEnvironment.getApplication();
		final File f = TestSupport.installPack(ctx, "crosswords", 102);
		final GridFile pack = new GridFile(f.getPath());
		pack.readHeader(true);
		// Entry 0 is the grid the activity opens. Its second row gets A and R, and the third cell
		// stays empty.
		final Board b = pack.getEntryCache(0);
		b.setCellAt(1, 0, 'A');
		b.setCellAt(1, 1, 'R');
		b.saveProgress();
		// as the pack list screen does when it opens
		GridCacheProvider.getGridCache(ctx).load();
		final Intent i = new Intent(ctx, GridActivity.class).putExtras(GridActivity.createGridArgs(102, 0)).putExtra("title", "Word puzzles");
		activity = Robolectric.buildActivity(GridActivity.class, i).setup().get();
		// the arrow key moves the selection from the top corner to the second row
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_DOWN));
	}

	@Test
	public void endOfGameVoteAndShareReachServer() throws Exception {
		shadowOf(activity).clickMenuItem(R.id.solution_full);
		// Runs the posted work, so the rate screen's start is recorded before it is read.
		shadowOf(Looper.getMainLooper()).idle();
		final Intent rate = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals(RateActivity.class.getName(), rate.getComponent().getClassName());
		final RateActivity r = Robolectric.buildActivity(RateActivity.class, rate).setup().get();

		r.findViewById(R.id.share).performClick();
		assertEquals(Intent.ACTION_CHOOSER, shadowOf(r).getNextStartedActivity().getAction());
		// Sharing both starts a system chooser and reports the share to the server.
		assertNotNull(server.awaitRequest("/stats/game_shared?v=1", 5000));

		((RatingBar) r.findViewById(R.id.eval_bar)).setRating(3);
		((RatingBar) r.findViewById(R.id.level_bar)).setRating(2);
		r.findViewById(R.id.close).performClick();
		// The level bar's 2 and the evaluation bar's 3 are sent as floats in l and e.
		assertNotNull(server.awaitRequest("/vote?&g=102001&l=2.0&e=3.0&s=1&v=1&c=", 5000));
	}

	@Test
	public void clueErrorReportReachesServerWithItsFields() throws Exception {
		shadowOf(activity).clickMenuItem(R.id.report_error);
		final AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// The message gives the selected cell as 1x0, then the clue, then the word's current
		// letters.
		assertEquals("1x0 You ___ welcome / AR", shadowOf(dialog).getMessage().toString());
		((EditText) shadowOf(dialog).getView()).setText("Should read: you are welcome");
		PackCatalogueTest.press(AlertDialog.BUTTON_POSITIVE);

		final String report = server.awaitRequest("/report?v=", 5000);
		assertNotNull(report);
		assertTrue(report.contains("&n=ur&c="));
		// The c parameter is Base64 of newline-separated key=value lines. It is decoded and split
		// so the fields are checked regardless of order.
		final List<String> fields = Arrays.asList(new String(Base64.getDecoder().decode(report.split("&c=")[1]), StandardCharsets.UTF_8).split("\n"));
		assertTrue(fields.toString(), fields.containsAll(Arrays.asList("app=fr.torralio.android.crosswords", "gfid=102",
				"gfn=Crosswords, mini", "gn=Word square", "ctxt=1x0 You ___ welcome / AR", "utxt=Should read: you are welcome")));
	}

	@Test
	public void clueWordOpensDictionaryAndOnlineSearchChooser() throws Exception {
		final ResolveInfo browser = new ResolveInfo();
		browser.activityInfo = new ActivityInfo();
		browser.activityInfo.packageName = "browser";
		browser.activityInfo.name = "Browser";
		// Registers an activity for the online search VIEW intent before the search menu is
		// opened.
		shadowOf(ctx.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(ctx.getString(R.string.online_search_url))), browser);

		shadowOf(activity).clickMenuItem(R.id.search);
		final AlertDialog chooser = ShadowAlertDialog.getLatestAlertDialog();
		final ListAdapter items = chooser.getListView().getAdapter();
		assertEquals(3, items.getCount());
		// The empty third cell shows as '_' in the word's pattern; the clue text is offered only
		// as a web search.
		assertEquals("AR_ (Offline dictionary)", items.getItem(0));
		assertEquals("AR_ (Web search)", items.getItem(1));
		assertEquals("You ___ welcome (Web search)", items.getItem(2));

		shadowOf(chooser).clickOnItem(1);
		final Intent web = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, web.getAction());
		// In the web query the empty cell becomes a space, encoded as %20.
		assertEquals("https://www.example.com/search?q=AR%20", web.getDataString());
	}
}
