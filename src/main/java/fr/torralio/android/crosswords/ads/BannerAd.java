/*
 * Owns a banner view inside a container and keeps it reloading through a handler: message 3 loads
 * a new ad and message 4 hides the container. The banner is the view's listener, so each load,
 * failure or click schedules or cancels those messages according to the refresh mode. The
 * container stays hidden until an ad loads, and destroy ends the cycle.
 */
package fr.torralio.android.crosswords.ads;

import android.app.Activity;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.LoadAdError;

import fr.torralio.android.crosswords.Application;
import fr.torralio.android.crosswords.R;

import java.lang.ref.WeakReference;

public class BannerAd extends AdListener
{
	public enum RefreshMode
	{
		PERMANENT,
		INTERMITTENT
	}

	/**
	 * Read on each load event and in scheduleLoad; create sets it before attaching the listener.
	 */
	private RefreshMode mode;

	private ViewGroup container;
	private WeakReference<Activity> activityRef;
	private AdView adView;
	private Handler refreshHandler;

	private BannerAd( ViewGroup container, AdView adView, Activity activity )
	{
		this.container = container;
		this.activityRef = new WeakReference<>( activity );
		this.adView = adView;
		setContainerVisible( false );
		// Built with no looper argument, so messages run on the looper of the thread that
		// constructs the banner; the handler holds the banner weakly.
		refreshHandler = new BannerHandler( this );
	}

	private void scheduleRefresh()
	{
		refreshHandler.sendEmptyMessageDelayed( 3, 30000 );
	}

	private void setContainerVisible( boolean visible )
	{
		container.setVisibility( visible ? View.VISIBLE : View.GONE );
	}

	public final void pause()
	{
	}

	public final void resume()
	{
	}

	/**
	 * Cancels pending loads but not pending hides, then hides the container at once.
	 */
	public void stopRefresh()
	{
		refreshHandler.removeMessages( 3 );
		refreshHandler.sendEmptyMessage( 4 );
	}

	public final void destroy()
	{
		try
		{
			stopRefresh();
			container.removeAllViews();
			adView.destroy();
			// With the view nulled, the handler drops every later message.
			adView = null;
			container = null;
		}
		catch ( Throwable e )
		{
			Log.d( "NGHS_CW", "", e );
		}
	}

	@Override
	public void onAdClicked()
	{
		// A click ends refreshing for this banner.
		stopRefresh();
	}

	@Override
	public void onAdFailedToLoad( LoadAdError error )
	{
		try
		{
			setContainerVisible( false );
			// Retries 30 s later, whatever the mode.
			scheduleRefresh();
		}
		catch ( Throwable e )
		{
			Log.d( "NGHS_CW", "onFailedToReceiveAd", e );
		}
	}

	@Override
	public void onAdLoaded()
	{
		try
		{
			setContainerVisible( true );
			if ( mode == RefreshMode.PERMANENT )
			{
				// PERMANENT loads a fresh ad 30 s after each successful load.
				scheduleRefresh();
			}
			if ( mode == RefreshMode.INTERMITTENT )
			{
				// INTERMITTENT keeps the ad visible for 118 s, then hides it and loads again 38 s
				// later, at 156 s.
				refreshHandler.sendEmptyMessageDelayed( 4, 118000 );
				refreshHandler.sendEmptyMessageDelayed( 3, 156000 );
			}
		}
		catch ( Throwable e )
		{
			Log.d( "NGHS_CW", "onReceiveAd", e );
		}
	}

	/**
	 * delay is in ms before loading. INTERMITTENT adds 6 s, so 2000 becomes 8000.
	 */
	public void scheduleLoad( int delay )
	{
		if ( mode == RefreshMode.INTERMITTENT )
		{
			delay += 6000;
		}
		refreshHandler.sendEmptyMessageDelayed( 3, delay );
	}

	private static class BannerHandler extends Handler
	{
		private final WeakReference<BannerAd> bannerRef;

		public BannerHandler( BannerAd banner )
		{
			bannerRef = new WeakReference<>( banner );
		}

		@Override
		public void handleMessage( Message msg )
		{
			BannerAd ad = bannerRef.get();
			if ( ad == null )
			{
				return;
			}
			try
			{
				if ( ad.adView == null )
				{
					return;
				}

				switch ( msg.what )
				{
					case 3:
						Activity act = ad.activityRef.get();
						if ( act == null )
						{
							// Without a live activity the request carries none of the custom
							// keywords, gender or colours.
							ad.adView.loadAd( new AdRequest.Builder().build() );
						}
						else
						{
							ad.adView.loadAd( AdRequestFactory.buildRequest( act ) );
						}
						break;
					case 4:
						ad.setContainerVisible( false );
						break;
				}
				super.handleMessage( msg );
			}
			catch ( Throwable e )
			{
				Log.d( "NGHS_CW", "", e );
			}

		}
	}

	public static BannerAd create( Activity activity, ViewGroup parent, RefreshMode mode, String adUnitId )
	{
		boolean landscape = activity.getResources().getConfiguration().orientation != Configuration.ORIENTATION_PORTRAIT;
		AdSize size;
		// On large screens landscape gets the fixed BANNER size and portrait SMART_BANNER; other
		// screens always use SMART_BANNER.
		if ( Application.isLargeScreen )
		{
			size = landscape ? AdSize.BANNER : AdSize.SMART_BANNER;
		}
		else
		{
			size = AdSize.SMART_BANNER;
		}

		// Create the adView
		AdView adView = new AdView( activity );
		// A pack that names no banner unit gets the app's own.
		adView.setAdUnitId( adUnitId != null ? adUnitId : activity.getString( R.string.ADMOB_PUBLISHER_ID ) );
		adView.setAdSize( size );

		// A RelativeLayout parent centres the banner; any other parent gets plain wrap-content
		// sizing.
		if ( parent instanceof RelativeLayout )
		{
			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams( RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT );
			params.addRule( RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE );

			parent.addView( adView, params );

		}
		else
		{
			parent.addView( adView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT );
		}

		BannerAd banner = new BannerAd( parent, adView, activity );
		banner.setMode( mode );
		// The listener is attached only after the mode is set, so the first load event reads a set
		// mode.
		adView.setAdListener( banner );
		adView.setBackgroundColor( Color.TRANSPARENT );
		return banner;
	}

	public final void setMode( RefreshMode mode )
	{
		this.mode = mode;
	}
}
