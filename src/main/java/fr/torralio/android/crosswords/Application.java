/*
 * Reads process-wide facts once at startup into static fields that other code reads: the package
 * info, a small/large screen classification and a license flag that the license callback sets
 * later. On low memory it refreshes the grid cache, clears resource caches and requests garbage
 * collection before delegating to the superclass.
 */
package fr.torralio.android.crosswords;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager.NameNotFoundException;
import android.content.res.Configuration;
import android.util.Log;

import app.license.LicenseChecker;
import base.app.BaseApplication;

import fr.torralio.android.crosswords.cache.GridCacheProvider;

public class Application extends BaseApplication {
	public static PackageInfo packageInfo;
	public static boolean isLargeScreen;
	public static boolean isSmallScreen;
	public static boolean isLicensed=false;

	@Override
	public void onCreate() {
        super.onCreate();
		try {
			packageInfo=getPackageManager().getPackageInfo(getPackageName(), 0);
			// Masking keeps only the screen-size bits; NORMAL and UNDEFINED sizes leave both flags
			// false.
			int screenSize=getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
			isSmallScreen=(screenSize==Configuration.SCREENLAYOUT_SIZE_SMALL);
			isLargeScreen=(screenSize==Configuration.SCREENLAYOUT_SIZE_LARGE||screenSize==Configuration.SCREENLAYOUT_SIZE_XLARGE);
		} catch (NameNotFoundException e) {
			Log.w("NGHS_CW", "", e);
		}
		try {
			new LicenseChecker(this).check(new LicenseChecker.Callback() {
				@Override
				public void onResult(final boolean pAllowed, final LicenseChecker.Reason pReason) {
					// Readers before this callback, or after check throws, see the initial false.
					isLicensed=pAllowed;
				}
			});
		} catch (Exception e) {
			Log.d("NGHS_CW", "abd", e);
		}
	}

	@Override
	public void onLowMemory() {
		Log.i("NGHS_CW", "Try to release some memory...");
		GridCacheProvider.getGridCache(this).refreshAll();
		AppResources.clearCache();
		System.gc();
		super.onLowMemory();
	}
}
