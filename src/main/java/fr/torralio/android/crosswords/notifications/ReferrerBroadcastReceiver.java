/*
 * On any broadcast it receives, starts an unforced registration when no id is stored for the
 * current version code, and only logs failures.
 */
package fr.torralio.android.crosswords.notifications;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

/**
 * Registers for push notifications when no registration id is stored yet.
 */
public class ReferrerBroadcastReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d("CW_APP", "rbr rcv");
        try {
            String regId = PushNotifier.getStoredRegId(context);
            // A stored id of any value, even an empty one, skips registration here.
            if(regId==null){
                PushNotifierProvider.getInstance().register(context, false);
            }
        }catch(Exception e){
            Log.d("CW_APP", "rbr", e);
        }
    }
}
