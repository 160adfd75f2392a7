/*
 * Drives the pack selection activity under Robolectric against a local game server obtained from
 * TestSupport. The catalogue loads asynchronously, so the tests poll the main looper through await
 * until the screen shows what they expect. Helpers read list rows as "name | details1 | details2"
 * strings and turn group and child indexes into flat positions for clicks. They also follow a
 * tapped pack to the grid list screen it starts. Server settings such as versions and signatures
 * are changed between steps to exercise updates, errors and refresh.
 */
package fr.torralio.android.crosswords;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import app.grid.Board;
import app.grid.GridFile;

import fr.torralio.android.crosswords.cache.GridCacheProvider;

import gameserver.GameServer;

import java.io.File;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** The pack list screen against the stand-in game server. */
@RunWith(RobolectricTestRunner.class)
public class PackCatalogueTest {
	private GameServer server;
	private Context ctx;
	GridSelectionActivity activity;
	ExpandableListView list;

	@Before
	public void setUp() throws Exception {
		// Runs first in each test, before the server and context are taken.
		TestSupport.newProcess();
		server = TestSupport.server();
		ctx = RuntimeEnvironment.getApplication();
	}

	/** Lets the main looper run until done holds (10 s at most). */
	static void await(BooleanSupplier done) throws InterruptedException {
		// Each round sleeps 20 ms of real time for background work, then advances the main looper
		// by 100 ms so posted results run. The final check turns a timeout into an assertion
		// failure.
		for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		}
		assertTrue(done.getAsBoolean());
	}

	private void open() throws InterruptedException {
		activity = Robolectric.buildActivity(GridSelectionActivity.class).setup().get();
		list = activity.findViewById(android.R.id.list);
		// open returns only once the catalogue has at least one group.
		await(() -> list.getExpandableListAdapter().getGroupCount() > 0);
	}

	/** A row of the list as shown: name | first detail | second detail. */
	String row(int group, int child) {
		// A null convertView makes the adapter inflate a fresh row on each call.
		final View v = list.getExpandableListAdapter().getChildView(group, child, false, null, list);
		return text(v, R.id.name) + " | " + text(v, R.id.details1) + " | " + text(v, R.id.details2);
	}

	static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	int flat(int group, int child) {
		// The flat position counts visible rows, so it depends on which groups are expanded.
		return list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(group, child));
	}

	/** Taps a pack and waits for its grid list screen to be started; returns that screen's list. */
	ListView download(int group, int child) throws InterruptedException {
		// The click carries the flat position with no view and id 0.
		list.performItemClick(null, flat(group, child), 0);
		// peek leaves the intent queued, and getNextStartedActivity then takes it.
		await(() -> shadowOf(activity).peekNextStartedActivity() != null);
		final Intent next = shadowOf(activity).getNextStartedActivity();
		assertEquals(GridSelectionActivity.DetailsActivity.class.getName(), next.getComponent().getClassName());
		// The details screen is built from the captured intent, so it receives the same extras the
		// app sent.
		return Robolectric.buildActivity(GridSelectionActivity.DetailsActivity.class, next).setup().get()
				.findViewById(android.R.id.list);
	}

	static String gridName(ListView grids, int position) {
		return text(grids.getAdapter().getView(position, null, grids), R.id.name);
	}

	@Test
	public void catalogueListsPacksByCategoryWithNamesCountsAndPrices() throws Exception {
		open();
		final ExpandableListAdapter ad = list.getExpandableListAdapter();
		// There are three groups. Extras rows show a description where packs show their grid
		// count.
		assertEquals(3, ad.getGroupCount());
		assertEquals("Word puzzles", text(ad.getGroupView(0, true, null, list), R.id.txt));
		assertEquals("Arrow words, first steps | 2 grids | Free", row(0, 0));
		assertEquals("Crosswords, mini | 2 grids | Free", row(0, 1));
		assertEquals("Word squares | 2 grids | $2.49", row(0, 2));
		assertEquals("Number puzzles", text(ad.getGroupView(1, true, null, list), R.id.txt));
		assertEquals("Sudoku, classic | 2 grids | Free", row(1, 0));
		assertEquals("Binary puzzles | 2 grids | Free", row(1, 1));
		assertEquals("Extras", text(ad.getGroupView(2, true, null, list), R.id.txt));
		assertEquals("No ads | Play without ads | $3.49", row(2, 0));
		assertEquals("Donation | A coffee for the authors | $0.99", row(2, 1));
	}

	@Test
	public void freePackDownloadsThenOpensOnItsGridList() throws Exception {
		open();
		final ListView grids = download(1, 0);
		// Downloading group 1, row 0 writes cw_103.cgs into the private grd_data directory.
		assertTrue(new File(ctx.getDir("grd_data", Context.MODE_PRIVATE), "cw_103.cgs").exists());
		// a rules row, then the pack's two grids
		assertEquals(3, grids.getAdapter().getCount());
		assertEquals("Gentle", gridName(grids, 1));
		assertEquals("Steady", gridName(grids, 2));
		// Once installed, the price column of that row is empty.
		assertEquals("Sudoku, classic | 2 grids | ", row(1, 0));
	}

	@Test
	public void newerCatalogueVersionShowsAsUpdateAndRedownloadsKeepingProgress() throws Exception {
		// Installs pack 102 and saves one entered cell before the server reports a newer version.
		final File f = TestSupport.installPack(ctx, "crosswords", 102);
		final GridFile old = new GridFile(f.getPath());
		old.readHeader(true);
		final Board b = old.getEntryCache(0);
		b.setCellAt(0, 0, 'C');
		b.saveProgress();
		// Raising pack 102 to version 2 on the server makes the row show an update.
		server.setVersion(102, 2);
		open();
		assertEquals("Crosswords, mini | 2 grids | Update available", row(0, 1));

		download(0, 1);
		// After the new download the file reports sequence 2 and still holds the entered 'C'.
		final GridFile updated = GridCacheProvider.getGridCache(ctx).getGrid(102);
		assertEquals(2, updated.getSequence());
		assertEquals('C', updated.getEntryCache(0).getCellAt(0, 0));
		assertEquals("Crosswords, mini | 2 grids | ", row(0, 1));
	}

	static void press(int button) {
		// The click, then an idle main looper, lets the click handlers run and any next dialog
		// appear.
		ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void uninstallRemovesPack() throws Exception {
		final File f = TestSupport.installPack(ctx, "arrowwords", 101);
		open();
		assertEquals("Arrow words, first steps | 2 grids | ", row(0, 0));
		// getChildAt indexes attached child views, so the first visible position is subtracted
		// from the flat position.
		list.getChildAt(flat(0, 0) - list.getFirstVisiblePosition()).performLongClick();
		// The neutral button opens a second dialog whose positive button confirms; afterwards the
		// file is gone and the row shows its price again.
		press(AlertDialog.BUTTON_NEUTRAL);
		press(AlertDialog.BUTTON_POSITIVE);
		assertFalse(f.exists());
		assertEquals("Arrow words, first steps | 2 grids | Free", row(0, 0));
	}

	@Test
	public void catalogueWithBrokenSignatureIsRefusedWithErrorBanner() throws Exception {
		// With a broken signature the error banner appears with "Invalid signature" and the list
		// stays empty.
		server.setSignatureBroken(true);
		activity = Robolectric.buildActivity(GridSelectionActivity.class).setup().get();
		final TextView banner = activity.findViewById(R.id.err);
		await(() -> banner.getVisibility() == View.VISIBLE);
		assertTrue(banner.getText().toString().contains("Invalid signature"));
		list = activity.findViewById(android.R.id.list);
		assertEquals(0, list.getExpandableListAdapter().getGroupCount());
	}

	@Test
	public void refreshMenuReloadsCatalogue() throws Exception {
		TestSupport.installPack(ctx, "crosswords", 102);
		open();
		assertEquals("Crosswords, mini | 2 grids | ", row(0, 1));
		server.setVersion(102, 2);
		// Refresh reloads the catalogue, and the test waits until the row shows the update.
		shadowOf(activity).clickMenuItem(R.id.refresh);
		await(() -> row(0, 1).endsWith("Update available"));
	}
}
