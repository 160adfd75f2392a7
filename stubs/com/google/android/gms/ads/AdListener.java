// Stand-in for Google Mobile Ads' AdListener (not served here): the ad events, each doing nothing
// unless overridden.
package com.google.android.gms.ads;

public abstract class AdListener
{
	public void onAdLoaded()
	{
	}

	public void onAdClosed()
	{
	}

	public void onAdClicked()
	{
	}

	public void onAdFailedToLoad( int errorCode )
	{
	}

	public void onAdFailedToLoad( LoadAdError error )
	{
	}
}
