// Stand-in for the licence check service (not to be had here). It always refuses: check() calls
// back with allowed = false and the reason NO_SERVICE.
package app.license;

import android.content.Context;

public class LicenseChecker {
    public enum Reason {
        NO_SERVICE
    }

    public interface Callback {
        void onResult(boolean allowed, Reason reason);
    }

    public LicenseChecker(Context context) {
    }

    public void check(Callback callback) {
        callback.onResult(false, Reason.NO_SERVICE);
    }
}
