// Stand-in for Google Mobile Ads' InterstitialAd (not served here): a load reports loaded on the
// main thread, and show() logs the ad and reports it closed there.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

public class InterstitialAd
{
	private final Handler main = new Handler( Looper.getMainLooper() );
	private String        adUnitId;
	private AdListener    listener;
	private boolean       loaded = false;

	public InterstitialAd( Context context )
	{
	}

	public void setAdUnitId( String adUnitId )
	{
		this.adUnitId = adUnitId;
	}

	public void setAdListener( AdListener listener )
	{
		this.listener = listener;
	}

	public void loadAd( AdRequest request )
	{
		Log.i( "AdsStandIn", "interstitial load " + adUnitId + " " + request );
		main.post( new Runnable()
		{
			@Override
			public void run()
			{
				loaded = true;
				if ( listener != null )
				{
					listener.onAdLoaded();
				}
			}
		} );
	}

	public boolean isLoaded()
	{
		return loaded;
	}

	public void show()
	{
		if ( !loaded )
		{
			return;
		}
		loaded = false;
		Log.i( "AdsStandIn", "interstitial shown " + adUnitId );
		main.post( new Runnable()
		{
			@Override
			public void run()
			{
				if ( listener != null )
				{
					listener.onAdClosed();
				}
			}
		} );
	}
}
