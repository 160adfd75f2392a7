/*
 * Checks in-app purchases from the pack catalogue against a test BillingClient whose owned
 * purchases are seeded with addPurchase. Each test reuses PackCatalogueTest's setup and helpers.
 * It opens GridSelectionActivity, waits for its expandable list to fill, then taps catalogue rows
 * by group and child or pauses and resumes the screen. It reads back row text, toasts, the billing
 * log and whether the play screen shows an ad banner. Seeding before open means the purchase is
 * restored as billing connects; seeding after open means it is picked up on resume or on a tap.
 */
package fr.torralio.android.crosswords;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.ListView;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;

import fr.torralio.android.common.Base64Decoder;
import fr.torralio.android.crosswords.billing.PurchaseTokens;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

/** Purchases from the pack catalogue, through BillingManager and the billing stand-in. */
@RunWith(RobolectricTestRunner.class)
public class PurchaseTest {
	private static final String APP = "fr.torralio.android.crosswords";
	/**
	 * Its activity and list fields are set by open, so its row, flat and download helpers work on
	 * this test's screen.
	 */
	private final PackCatalogueTest cat = new PackCatalogueTest();
	private ActivityController<GridSelectionActivity> screen;

	@Before
	public void setUp() throws Exception {
		cat.setUp();
	}

	/** The stand-in owns a purchase of the product, as if the user had paid for it. */
	private static void own(String product, boolean acknowledged, String payload, String pkg) {
		// The product id is the app id plus ".product." plus the name. Callers vary payload,
		// package and acknowledgement to make good or bad purchases.
		BillingClient.addPurchase(RuntimeEnvironment.getApplication(), new Purchase(APP + ".product." + product,
				"token-" + product, payload, pkg, Purchase.PurchaseState.PURCHASED, acknowledged));
	}

	/** Opens the catalogue and lets its billing connect and restore the purchases owned. */
	private void open() throws Exception {
		screen = Robolectric.buildActivity(GridSelectionActivity.class).setup();
		cat.activity = screen.get();
		cat.list = cat.activity.findViewById(android.R.id.list);
		// Waits for the catalogue groups, then 500 ms more for billing to connect and restore.
		PackCatalogueTest.await(() -> cat.list.getExpandableListAdapter().getGroupCount() > 0);
		PlayScreenTest.idle(500);
	}

	private void tap(int group, int child) {
		// flat maps a group and child to the list's flat position; no view is passed.
		cat.list.performItemClick(null, cat.flat(group, child), 0);
		PlayScreenTest.idle(500);
	}

	/** Whether the first grid of the free crosswords pack shows an ad banner (loaded within 16 s). */
	private boolean adBanner() throws Exception {
		final ListView grids = cat.download(0, 1);
		final Activity play = PlayScreenTest.openRow((Activity) grids.getContext(), 1);
		// Looper time, not real time: 16 s of posted work is run before the banner is checked.
		PlayScreenTest.idle(16000);
		return play.findViewById(R.id.ad_holder).getVisibility() == View.VISIBLE;
	}

	@Test
	public void unpaidTapsOnPackNoAdsAndDonationStartPurchaseFlowsAndLeaveAllLockedWithAds() throws Exception {
		open();
		// The unowned pack, no-ads and donation rows each start one billing flow, counted through
		// the TEST_BIL log. Nothing is bought, so prices stay and ads still show.
		tap(0, 2);
		tap(2, 0);
		tap(2, 1);
		assertEquals(3, ShadowLog.getLogsForTag("TEST_BIL").stream().filter(l -> l.msg.startsWith("launchBillingFlow")).count());
		assertNull(ShadowToast.getLatestToast());
		assertEquals("Word squares | 2 grids | $2.49", cat.row(0, 2));
		assertEquals("No ads | Play without ads | $3.49", cat.row(2, 0));
		assertTrue(adBanner());
	}

	@Test
	public void purchaseOwnedIsRestoredWhenCatalogueResumes() throws Exception {
		open();
		own("gf105", true, PurchaseTokens.generateToken(), APP);
		assertEquals("Word squares | 2 grids | $2.49", cat.row(0, 2));
		// The purchase added after open shows only once the screen is paused and resumed.
		screen.pause().resume();
		PackCatalogueTest.await(() -> cat.row(0, 2).equals("Word squares | 2 grids | Not downloaded"));
	}

	@Test
	public void boughtPackUnlocksThenDownloadsWithItsKeyAndOpens() throws Exception {
		open();
		// An unacknowledged purchase; the tap on its row completes it.
		own("gf105", false, PurchaseTokens.generateToken(), APP);
		tap(0, 2);
		assertEquals("Item purchased.", ShadowToast.getTextOfLatestToast());
		PackCatalogueTest.await(() -> cat.row(0, 2).equals("Word squares | 2 grids | Not downloaded"));
		final ListView grids = cat.download(0, 2);
		// the pack reads with the key a bought pack has: its rules row, then its two grids
		assertEquals(3, grids.getAdapter().getCount());
		assertEquals("Little bite", PackCatalogueTest.gridName(grids, 1));
	}

	@Test
	public void boughtNoAdsRemovesAdsAndItsCatalogueItem() throws Exception {
		open();
		own("noad", false, PurchaseTokens.generateToken(), APP);
		tap(2, 0);
		// Once no-ads is owned, its row goes and the donation moves up to (2,0).
		PackCatalogueTest.await(() -> cat.row(2, 0).startsWith("Donation"));
		assertFalse(adBanner());
	}

	@Test
	public void purchasesWithWrongPayloadOrPackageAreRefused() throws Exception {
		// A payload not made by generateToken and a purchase for another package are seeded with a
		// valid donation. All are seeded before open so they are restored together.
		own("gf105", true, Base64Decoder.encode(new byte[64]), APP);
		own("noad", false, PurchaseTokens.generateToken(), "com.example.other");
		own("donation1", false, PurchaseTokens.generateToken(), APP);
		open();
		// the donation, restored with the others, is taken
		assertEquals("Thank you!", ShadowToast.getTextOfLatestToast());
		assertEquals("Word squares | 2 grids | $2.49", cat.row(0, 2));
		assertEquals("No ads | Play without ads | $3.49", cat.row(2, 0));
	}
}
