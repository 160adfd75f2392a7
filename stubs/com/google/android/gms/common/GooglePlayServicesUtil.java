// Stand-in for Google Play services' availability check (not served by the registry):
// isGooglePlayServicesAvailable(Context) gives 0 when the push service can be used by the app, that
// is when its manifest asks for the push receive permission, else 1.
package com.google.android.gms.common;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

public class GooglePlayServicesUtil {
    private static final String RECEIVE_PERMISSION = "com.google.android.c2dm.permission.RECEIVE";

    public static int isGooglePlayServicesAvailable(Context context) {
        try {
            PackageInfo info = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), PackageManager.GET_PERMISSIONS);
            if (info.requestedPermissions != null) {
                for (String permission : info.requestedPermissions) {
                    if (RECEIVE_PERMISSION.equals(permission)) {
                        return 0;
                    }
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            // not available
        }
        return 1;
    }
}
