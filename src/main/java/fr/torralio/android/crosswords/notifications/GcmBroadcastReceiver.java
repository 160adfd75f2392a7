/*
 * Receives push messages, checks them against conditions carried in the message extras, and then
 * either shows a notification or pings a URL. onReceive acts only on non-empty data messages and
 * hands the extras to passesFilters. passesFilters first drops repeated message ids through
 * checkAndMarkShown, which records ids in the default shared preferences. It then ANDs
 * package-installed, version-code range and paid-status conditions, and getIntOption reads the
 * numeric ones, which arrive as strings. If a check throws, later checks are skipped and the
 * result reached so far is returned.
 */
package fr.torralio.android.crosswords.notifications;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import fr.torralio.android.common.StringUtils;
import fr.torralio.android.crosswords.Application;
import fr.torralio.android.crosswords.AppDialogs;
import fr.torralio.android.crosswords.cache.GridCacheProvider;

public class GcmBroadcastReceiver extends BroadcastReceiver {
    private boolean passesFilters(Context context, Bundle extras){
        boolean passed = true;
        try {

            String mid = StringUtils.defaultIfNull(extras.getString("mid"), null);
            // A message id seen before rejects the message at once. The first sighting records the
            // id before any other filter runs, so a message that later filters reject still counts
            // as shown.
            if (!StringUtils.isEmpty(mid) && checkAndMarkShown(context, mid)) {
                return false;
            }

            String requiredApp = StringUtils.defaultIfNull(extras.getString("ifapp"), null);
            if(!StringUtils.isEmpty(requiredApp)){
                // Filters combine with &=, so every condition present in the message must hold,
                // and absent ones leave passed unchanged.
                passed &= AppDialogs.isPackageInstalled(context, requiredApp);
            }

            String requiredNotApp = StringUtils.defaultIfNull(extras.getString("ifnotapp"), null);
            if(!StringUtils.isEmpty(requiredNotApp)){
                passed &= !AppDialogs.isPackageInstalled(context, requiredNotApp);
            }

            // A value of -1 means the option is absent or not numeric. For example, "ifvergt" set
            // to "120" passes only when versionCode is 121 or higher.
            int verGt = getIntOption(extras, "ifvergt", -1);
            if(verGt > -1){
                // build code must be greater than this one
                passed &= Application.packageInfo.versionCode > verGt;
            }


            int verLt = getIntOption(extras, "ifverlt", -1);
            if(verLt > -1){
                // build code must be lower than this one
                passed &= Application.packageInfo.versionCode < verLt;
            }


            // "ifpaid" set to 1 requires a paid grid cache, while any other non-negative value,
            // such as 0, requires an unpaid one.
            int versionType = getIntOption(extras, "ifpaid", -1);
            if(versionType > -1){
                // paid status must match
                passed &= ((versionType == 1) == GridCacheProvider.getGridCache(context).isPaid());
            }


        }catch (Exception e){
        }
        Log.d("CW_APP", "filtered? "+passed);
        return passed;
    }
    @Override
    public void onReceive(Context context, Intent intent) {
        try{
            Bundle extras = intent.getExtras();

            String msgType = GoogleCloudMessaging.getInstance(context).getMessageType(intent);
            // Messages of any other type are ignored, but they still get RESULT_OK below.
            if(!extras.isEmpty() && GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(msgType)){


                if(passesFilters(context, extras)) {

                    // A message without "type" is treated as "notif", and "notif2" is handled the
                    // same way.
                    String cmd = StringUtils.defaultIfNull(extras.getString("type"), "notif");

                    if ("notif".equals(cmd) || "notif2".equals(cmd)) {

                        String title = extras.getString("title");
                        String message = extras.getString("message");
                        String url = extras.getString("url");

                        // Both title and message are required; url may be missing.
                        if (!StringUtils.isEmpty(title) && !StringUtils.isEmpty(message)) {
                            PushNotifier.showNotification(context, title, message, url);
                        }

                    } else if ("ack".equals(cmd)) {

                        String url = extras.getString("url");

                        // The fetch runs on its own thread, so onReceive returns without waiting
                        // for it.
                        PushNotifier.pingUrl(url);

                    }
                }
            }
            // Explicitly specify that our result should be OK.
            setResultCode(Activity.RESULT_OK);
        }catch(Exception e){
            // When an exception lands here, setResultCode has not run for this broadcast.
            Log.d("CW_APP", "gcmb", e);
        }
    }

    /**
     * Returns defaultVal when the option is missing or cannot be parsed; for example, "abc" yields
     * -1 for the callers above.
     */
    private int getIntOption(Bundle extras, String optName, int defaultVal){
        try {
            String value = extras.getString(optName);
            if (value == null)
                return defaultVal;
            return Integer.parseInt(value);
        }catch (Exception e){
            return defaultVal;
        }
    }

    /**
     * Returns true only if this mid was recorded earlier; otherwise it records the mid under its
     * own preference key and returns false. apply writes to disk asynchronously, but the in-memory
     * value changes at once.
     */
    private boolean checkAndMarkShown(Context ctx, String mid){

        String k = "gcm_notif_shown_"+mid;

        SharedPreferences defaultPrefs = PreferenceManager.getDefaultSharedPreferences(ctx);

        boolean shown = defaultPrefs.getBoolean(k, false);
        if(!shown){
            defaultPrefs.edit().putBoolean(k, true).apply();
        }

        return shown;
    }

}
