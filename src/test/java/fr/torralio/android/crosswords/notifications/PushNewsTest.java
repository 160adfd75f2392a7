/*
 * Checks push registration against the local game server and push messages broadcast as they would
 * arrive. Registrations are the server's "/push?q=" requests, counted after a bounded wait.
 * Messages are sent as ordered RECEIVE broadcasts; push() returns the notification posted, if any.
 * The tests cover reuse of the stored id, re-registration after the customization dialog, a
 * notification's tap action, message filters, ack messages that call a URL, and the install
 * referrer.
 */
package fr.torralio.android.crosswords.notifications;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.CheckBox;

import androidx.fragment.app.DialogFragment;

import fr.torralio.android.crosswords.GridSelectionActivity;
import fr.torralio.android.crosswords.R;
import fr.torralio.android.crosswords.TestSupport;
import fr.torralio.android.crosswords.cache.GridCacheProvider;

import gameserver.GameServer;

import java.io.File;
import java.time.Duration;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;

/** Push news: registration with the stand-in server, and push messages as GCM delivers them. */
@RunWith(RobolectricTestRunner.class)
public class PushNewsTest {
    private GameServer server;
    private Context ctx;

    @Before
    public void setUp() throws Exception {
        TestSupport.newProcess();
        server = TestSupport.server();
        ctx = RuntimeEnvironment.getApplication();
    }

    private GridSelectionActivity openCatalogue() {
        return Robolectric.buildActivity(GridSelectionActivity.class).setup().get();
    }

    /** The push registrations received, once count of them came (5 s at most) and 500 ms more passed. */
    private List<String> registrations(int count) throws InterruptedException {
        // At most 250 × 20 ms of real time, because registration runs off the main thread. The
        // extra 500 ms lets any surplus registration arrive, so exact counts can be checked.
        for (int i = 0; i < 250 && pushes().size() < count; i++) Thread.sleep(20);
        Thread.sleep(500);
        return pushes();
    }

    private List<String> pushes() {
        return server.requests().stream().filter(r -> r.startsWith("/push?q=")).collect(Collectors.toList());
    }

    /** A push message as GCM delivers it; returns the notification it posts, or null. */
    private Notification push(String... extras) {
        NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        // Clears earlier notifications so that only this message's notification can be returned.
        nm.cancelAll();
        // Extras are taken as key/value pairs from the arguments.
        Intent in = new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory(ctx.getPackageName());
        for (int i = 0; i < extras.length; i += 2) in.putExtra(extras[i], extras[i + 1]);
        ctx.sendOrderedBroadcast(in, null);
        // Running the main looper delivers the broadcast to the app's receiver before
        // notifications are read.
        shadowOf(Looper.getMainLooper()).idle();
        List<Notification> all = shadowOf(nm).getAllNotifications();
        return all.isEmpty() ? null : all.get(0);
    }

    @Test
    public void openingTheCatalogueRegistersOnceAndReusesTheStoredId() throws Exception {
        openCatalogue();
        List<String> first = registrations(1);
        assertEquals(1, first.size());
        assertNotNull(PushNotifier.getStoredRegId(ctx));
        openCatalogue();
        // A second catalogue sends no new registration: the list is unchanged.
        assertEquals(first, registrations(1));
        // a new process sends the stored id, asking GCM for none (it would give the old one)
        PreferenceManager.getDefaultSharedPreferences(ctx).edit().putString("gcm_reg_1", "kept").commit();
        TestSupport.newProcess();
        server.clearRequests();
        openCatalogue();
        List<String> again = registrations(1);
        assertEquals(1, again.size());
        // The new process registers with the id "kept" from preferences, so its query differs from
        // the first one.
        assertNotEquals(first.get(0), again.get(0));
    }

    @Test
    public void savingTheCustomizationReRegistersWithItsFlags() throws Exception {
        GridSelectionActivity home = openCatalogue();
        assertEquals(1, registrations(1).size());
        home.onOptionsItemSelected(new RoboMenuItem(R.id.show_customization));
        shadowOf(Looper.getMainLooper()).idle();
        // The customization dialog is the fragment tagged "dialog".
        AlertDialog dlg = (AlertDialog) ((DialogFragment) home.getSupportFragmentManager().findFragmentByTag("dialog")).getDialog();
        ((CheckBox) dlg.findViewById(R.id.chk_recall)).setChecked(false);
        dlg.findViewById(R.id.chk_female).performClick();
        dlg.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Saving the changed flags makes a second registration whose query differs from the first.
        List<String> both = registrations(2);
        assertEquals(2, both.size());
        assertNotEquals(both.get(0), both.get(1));
        // a new process registers as the dialog did: the dialog sent the flags it saved
        TestSupport.newProcess();
        server.clearRequests();
        openCatalogue();
        // After a restart, the registration repeats the second query exactly.
        assertEquals(both.subList(1, 2), registrations(1));
    }

    @Test
    public void aNotifMessageOpensTheCatalogueWithARefreshOrItsUrl() throws Exception {
        openCatalogue();
        File cached = GridCacheProvider.getGridCache(ctx).getWordListFile();
        // Waits until the catalogue has cached its word list, so the refetch below cannot be that
        // first download.
        for (int i = 0; i < 250 && !cached.exists(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        assertTrue(cached.exists());
        Notification n = push("title", "News", "message", "New packs");
        assertEquals("New packs", n.extras.getString(Notification.EXTRA_TEXT));
        server.clearRequests();
        // Sending the tap action starts the catalogue. Building that activity from the started
        // intent then makes it fetch the catalogue again.
        n.contentIntent.send();
        Intent open = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        Robolectric.buildActivity(GridSelectionActivity.class, open).setup();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        // the catalogue cached a moment ago is fetched again
        assertNotNull(server.awaitRequest("/catalog.xml", 5000));
        n = push("title", "News", "message", "On the site", "url", "https://www.example.com/news");
        // With a "url" extra, the tap action carries that URL as its data instead.
        assertEquals("https://www.example.com/news", shadowOf(n.contentIntent).getSavedIntent().getDataString());
    }

    @Test
    public void filtersDropTheMessagesTheyExclude() throws Exception {
        String me = ctx.getPackageName(), absent = "com.example.absent";
        // version code 1, nothing bought
        String[][] kept = {{"ifapp", me}, {"ifnotapp", absent}, {"ifvergt", "0"}, {"ifverlt", "2"}, {"ifpaid", "0"}};
        String[][] dropped = {{"ifapp", absent}, {"ifnotapp", me}, {"ifvergt", "1"}, {"ifverlt", "1"}, {"ifpaid", "1"}};
        for (String[] f : kept) assertNotNull(f[0], push("title", "t", "message", "m", f[0], f[1]));
        for (String[] f : dropped) assertNull(f[0], push("title", "t", "message", "m", f[0], f[1]));
        // no-ads bought
        GridCacheProvider.getWordListCache(ctx).setNoAds(true);
        // Once no-ads is owned, "ifpaid" 1 passes and 0 drops the message.
        assertNotNull(push("title", "t", "message", "m", "ifpaid", "1"));
        assertNull(push("title", "t", "message", "m", "ifpaid", "0"));
        // a message id is shown once
        assertNotNull(push("title", "t", "message", "m", "mid", "42"));
        // The same "mid" a second time posts nothing.
        assertNull(push("title", "t", "message", "m", "mid", "42"));
    }

    @Test
    public void anAckMessageCallsItsUrl() throws Exception {
        // An ack posts no notification but calls its URL on the local server.
        assertNull(push("type", "ack", "url", "http://127.0.0.1:" + GameServer.PORT + "/ack?m=7"));
        assertNotNull(server.awaitRequest("/ack?m=7", 5000));
    }

    @Test
    public void theInstallReferrerRegisters() throws Exception {
        // An install referrer broadcast alone causes exactly one registration.
        ctx.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER").putExtra("referrer", "utm_source=store"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, registrations(1).size());
    }
}
