/*
 * Registers the device for push messaging, reports the registration to a server, and offers static
 * helpers that show notifications and fire URL pings. register checks the registered flag and Play
 * Services availability, then registerWithServer does the work on a new thread. That thread reuses
 * or obtains a registration id stored per version code, builds a newline-separated report,
 * compresses it with Deflater, XORs it, and sends it URL-safe base64-encoded as a GET query. A
 * reply containing "OK" sets registered. PushNotifierProvider holds the shared instance that keeps
 * this flag.
 */
package fr.torralio.android.crosswords.notifications;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import fr.torralio.android.common.Base64Decoder;
import fr.torralio.android.common.StringUtils;
import fr.torralio.android.crosswords.Application;
import fr.torralio.android.crosswords.GridSelectionActivity;
import fr.torralio.android.crosswords.R;
import fr.torralio.android.crosswords.Settings;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.zip.Deflater;

public class PushNotifier {

    /**
     * Set only after a server reply containing "OK", so that register can skip repeat calls unless
     * forced; a new instance starts unregistered.
     */
    private boolean registered = false;

    PushNotifier(){
    }

    /**
     * Returns at once because all network work runs on a background thread, which Android
     * requires, since network calls on the main thread fail.
     */
    private void registerWithServer(final Context context ) {

        try {

            Thread t = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        String gcmId = getStoredRegId(context);

                        // register if no existing registration id
                        if (gcmId == null || gcmId.length() <= 1) {
                            // An id of one character or less counts as missing, so a new one is
                            // requested and stored under the current version code.
                            gcmId = GoogleCloudMessaging.getInstance(context).register("YOUR_GCM_SENDER_ID");
                            storeRegId(context, gcmId);
                        }

                        // Bit 1 means updates are on, 2 means recall is on, 4 means any nonzero
                        // gender and 8 means gender 2. For example, updates on, recall off and
                        // gender 2 give 1|4|8 = 13.
                        int flags = 0;
                        if (Settings.isUpdateEnabled(context))
                            flags |= 1;
                        if (Settings.isRecallEnabled(context))
                            flags |= 2;

                        int gender = Settings.getGfGender(context);
                        if (gender != 0)
                            flags |= 4;
                        if (gender == 2)
                            flags |= 8;

                        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
                        String filteredLanguages = preferences.getString("gfFilterHiddenLg", "");
                        // An empty filter is sent as ";" so that this line never goes blank.
                        if (StringUtils.nullToEmpty(filteredLanguages).length() == 0)
                            filteredLanguages = ";";

                        String playerName = Settings.getPlayerName(context);

                        // Six lines, each ending in a newline: registration id, language resource,
                        // player name, version code, flags and filtered languages. sanitizeLine
                        // keeps free text from adding lines.
                        String s = sanitizeLine(gcmId) +
                                "\n" +
                                context.getString(R.string.lg) +
                                "\n" +
                                sanitizeLine(playerName) +
                                "\n" +
                                Application.packageInfo.versionCode +
                                "\n" +
                                flags +
                                "\n" +
                                filteredLanguages +
                                "\n" ;
                        byte[] data = s.getBytes();

                        // The buffer allows for input that does not compress. For example, 200
                        // bytes give 200.2 + 12 = 212.2, which becomes a 213-byte buffer.
                        double slen = data.length * 1.001f;
                        slen += 12;
                        byte[] out = new byte[((int) slen) + 1];

                        Deflater deflater = new Deflater(Deflater.BEST_COMPRESSION);
                        deflater.setInput(data);
                        deflater.finish();
                        int retLen = deflater.deflate(out);
                        deflater.end();

                        // Only the retLen bytes actually produced by deflate are XORed and
                        // encoded.
                        xorBytes(out, retLen);

                        String query = Base64Decoder.encode(out, 0, retLen, Base64Decoder.URL_SAFE, true);


                        URL url = new URL(context.getString(R.string.pushURL) + "?q=" + query);

                        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                        connection.setRequestMethod("GET");
                        connection.setUseCaches(false);
                        connection.connect();

                        BufferedReader in = new BufferedReader(
                                new InputStreamReader(connection.getInputStream()));
                        String result = StringUtils.nullToEmpty(in.readLine());

                        // Any other reply, or an exception, leaves registered false, so a later
                        // register call tries again.
                        if (result.contains("OK")) {
                            registered = true;
                        }

                    } catch (Exception ex) {
                        Log.d("CW_APP", "nregr", ex);
                    }
                }
            });

            t.start();
        }catch(Exception e){
            // nop
        }

    }

    /**
     * Fire-and-forget GET on a new thread. getResponseCode makes the request complete, the body is
     * never read, and failures, including a null url, are swallowed.
     */
    public static void pingUrl(final String url){
        try {
            Thread t = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                        connection.setRequestMethod("GET");
                        connection.setUseCaches(false);
                        connection.connect();

                        connection.getResponseCode();
                    } catch (Exception e) {
                        // nop
                    }
                }
            });

            t.start();
        }catch(Exception e){
            // nop
        }
    }

    /**
     * Null or empty becomes "?" so that every report line has content, and each '\n' becomes a
     * space; for example, "a\nb" becomes "a b".
     */
    private static String sanitizeLine(String s){
        if(s==null || s.length()==0)return "?";
        return s.replace('\n', ' ');
    }

    public void register(Context ctx, boolean force){
        if(registered && !force)return;

        try {
            // A return value of 0 is ConnectionResult.SUCCESS, meaning Play Services is usable.
            if(0==GooglePlayServicesUtil.isGooglePlayServicesAvailable(ctx)) {
                registerWithServer(ctx);
            }
        }catch(Exception e){
            Log.d("CW_APP", "nreg", e);
        }
    }


    /**
     * Each byte is XORed with the key byte at i mod 512 and with 0xAA, so applying the function
     * twice restores the input.
     */
    private static void xorBytes(byte[] data, int len){
        int p = 0xAA;
        for(int i=0 ; i<len ; i++){
            data[i] ^= xorKey[i & 0x1FF] ^ p;
        }
    }

    public static void showNotification(Context ctx, String title, String msg, String url){

        NotificationManager notificationManager = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);

        Intent notificationIntent;
        if(StringUtils.isEmpty(url) || url.startsWith("gridgames://")) {
            notificationIntent = new Intent(ctx, GridSelectionActivity.class);
            notificationIntent.putExtra("cwrefresh", true);
        }else{
            notificationIntent = new Intent(Intent.ACTION_VIEW,
                    Uri.parse(url));
        }

        NotificationCompat.Builder builder =
                new NotificationCompat.Builder(ctx);
        builder.setSmallIcon(R.drawable.notif);
        builder.setContentTitle(title);
        NotificationCompat.BigTextStyle style = new NotificationCompat.BigTextStyle();
        style.bigText(msg);
        builder.setStyle(style);
        builder.setAutoCancel(true);
        builder.setContentText(msg);

        builder.setContentIntent(PendingIntent.getActivity(ctx, 0, notificationIntent, 0));

        Notification notification = builder.build();

        // The fixed id 1 means each new push replaces the notification still showing.
        notificationManager.notify(1, notification);
    }

    /**
     * The key includes the version code, so after an app update this returns null and registration
     * runs again.
     */
    public static String getStoredRegId(Context ctx){
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(ctx);
        return preferences.getString("gcm_reg_"+ Application.packageInfo.versionCode, null);
    }

    void storeRegId(Context ctx, String id){

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(ctx);
        SharedPreferences.Editor edit = preferences.edit();
        edit.putString("gcm_reg_"+Application.packageInfo.versionCode, id);
        // commit writes synchronously, which is acceptable because registerWithServer calls this
        // from its background thread.
        edit.commit();
    }


    // placeholder for the 512-byte XOR key
    private static byte[] xorKey = new byte[0x200];

}
