// Stand-in for Google Mobile Ads' AdMob network extras (not served here): holds the bundle.
package com.google.android.gms.ads.mediation.admob;

import android.os.Bundle;

public final class AdMobExtras
{
	private final Bundle extras;

	public AdMobExtras( Bundle extras )
	{
		this.extras = extras;
	}

	@Override
	public String toString()
	{
		return String.valueOf( extras );
	}
}
