package fr.torralio.android.common;

import android.annotation.TargetApi;
import android.os.Build;
import android.view.View;

public final class ViewLayerUtils {

	/**
	 * Uses a hardware layer from the SDK level selected by the flags (0x400: never, 4: 18, 2: 17, 1: 16, none: always)
	 * and a software layer below that level.
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public static void setLayerTypeForFlags(final View view, final int viewLayerFlags) {
		// Layer types exist only from HONEYCOMB on; older versions are left untouched.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			int desiredLayerType = View.LAYER_TYPE_SOFTWARE;
			// The highest listed bit wins: 0x400 never uses hardware, flags 5 give 18, and flags 0
			// give 1, meaning always hardware.
			int minHardwareSdk = ((viewLayerFlags & 0x400) != 0) ? Integer.MAX_VALUE
					: ((viewLayerFlags & 4) != 0) ? Build.VERSION_CODES.JELLY_BEAN_MR2
							: ((viewLayerFlags & 2) != 0) ? Build.VERSION_CODES.JELLY_BEAN_MR1
									: ((viewLayerFlags & 1) != 0) ? Build.VERSION_CODES.JELLY_BEAN : Build.VERSION_CODES.BASE;
			// Any failure here is ignored and the current layer type is kept.
			try {
				int layerType = view.getLayerType();
				if (Build.VERSION.SDK_INT >= minHardwareSdk) {
					desiredLayerType = View.LAYER_TYPE_HARDWARE;
				}
				if (layerType != desiredLayerType) {
					view.setLayerType(desiredLayerType, null);
				}
			}
			catch (Throwable cont) {
			}
		}
	}
}
