/*
 * Drives one interstitial ad unit for a game screen through a state chosen in restoreState: 0
 * loads nothing, 1 loads and tries to show the ad when a 2.5 s timeout fires, and 2 holds the ad
 * until the end trigger or a back press, then proceeds when it closes. A failed load reports
 * onFinished to the callback, which lets an AdChain move to its next controller with the same
 * state.
 */
package fr.torralio.android.crosswords.ads;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.InterstitialAd;

import fr.torralio.android.common.MathUtils;
import fr.torralio.android.crosswords.GridActivity;
import fr.torralio.android.crosswords.SettingsStore;

import java.lang.ref.WeakReference;

public class InterstitialAdController extends AdController
{
	private              String               adUnitId;
	private InterstitialAd            interstitial;
	private boolean                   proceedOnClose;
	private Handler                   timeoutHandler;
	private boolean                   timedOut   = false;

	/**
	 * Shared by every instance; while positive, each restore without a requested state takes one
	 * off and disables its ad.
	 */
	private static int skipCount = 0;

	protected InterstitialAdController( GridActivity activity, String adUnitId )
	{
		super( activity );
		this.adUnitId = adUnitId;
	}

	@Override
	protected void showAd()
	{
		InterstitialAd ad = interstitial;
		if ( ad != null )
		{
			if ( ad.isLoaded() )
			{
				ad.show();
			}
		}
	}

	@Override
	public void onTrigger()
	{
		if ( getState() == 2 )
		{
			InterstitialAd ad = interstitial;
			if ( ad != null && ad.isLoaded() )
			{
				tryShow();
				return;
			}
		}
		// Every other case finishes at once, with no ad.
		proceed();
	}

	@Override
	public boolean onBackPressed()
	{
		InterstitialAd ad = interstitial;
		if ( ad != null && getState() == 2 && ad.isLoaded() )
		{

			// The state is reset to 0 before showing. proceedOnClose was already set at restore, so
			// closing the ad still proceeds. Returning true consumes the back press.
			setState( 0 );
			tryShow();
			return true;
		}
		return false;
	}

	@Override
	public void restoreState( Bundle savedInstanceState )
	{
		if ( getRequestedState() == -1 )
		{
			// NO REQUESTED STATE: APPLY FREQUENCY SETTING
			if ( InterstitialAdController.skipCount > 0 )
			{
				// SKIP THIS AD
				InterstitialAdController.skipCount--;
				setState( 0 );
			}
			else
			{
				// APPLY FREQUENCY SETTING
				int f = MathUtils.nextRandomBelow( 100 );
				// f runs from 0 to 99, so with the defaults 20 and 80, f below 20 (20 %) gives
				// state 1, 20 to 79 (60 %) gives state 2 and 80 to 99 (20 %) gives state 0. The
				// second bound is compared on its own, so an "ed" value at or below "bg" makes
				// state 2 unreachable.
				if ( f < SettingsStore.getInt( "bg", 20 ) )
				{
					// BACKGROUND
					setState( 1 );
				}
				else if ( f < SettingsStore.getInt( "ed", 80 ) )
				{
					// AT END
					setState( 2 );
				}
				else
				{
					// DISABLED
					setState( 0 );
				}
			}
		}
		else // USE REQUESTED STATE
		{
			// AdChain passes the previous controller's state, so the state carries over when the
			// chain moves on.
			setState( getRequestedState() );
		}

		// Only the end-of-game state finishes the activity when the ad closes; a background ad
		// closing leaves the game running.
		proceedOnClose = ( getState() == 2 );

		if ( getState() != 0 )
		{
			final GridActivity activity = getActivity();
			if ( activity != null )
			{
				interstitial = new InterstitialAd( activity );
				interstitial.setAdUnitId( adUnitId );
				interstitial.setAdListener( new AdListener()
				{
					@Override
					public void onAdClosed()
					{
						if ( proceedOnClose )
						{
							proceed();
						}
					}

					@Override
					public void onAdFailedToLoad( int errorCode )
					{
						// AdChain clears this callback when it moves on, so a late failure from a
						// replaced controller reaches nobody.
						final AdCallback callback = getCallback();
						if ( callback != null )
						{
							callback.onFinished();
						}
					}

					@Override
					public void onAdLoaded()
					{
						// Covers an ad that finishes loading after the timeout has already fired.
						if ( getState() == 1 && timedOut )
						{
							tryShow();
						}
					}
				} );

				interstitial.loadAd( AdRequestFactory.buildRequest( activity ) );

				if ( getState() == 1 )
				{
					timeoutHandler = new TimeoutHandler( this );
					timeoutHandler.sendMessageDelayed( timeoutHandler.obtainMessage( 1 ), 2500 );
				}
			}
		}
	}

	@Override
	public void onStart()
	{

	}

	@Override
	public void onStop()
	{

	}

	public static class TimeoutHandler extends Handler
	{
		final WeakReference<InterstitialAdController> controller;

		public TimeoutHandler( InterstitialAdController controller )
		{
			this.controller = new WeakReference<>( controller );
		}

		@Override
		public void handleMessage( Message msg )
		{
			try
			{
				InterstitialAdController c = controller.get();
				if ( c == null )
				{
					return;
				}
				if ( msg.what == 1 )
				{
					// Set before tryShow, so a load that arrives later sees that the timeout has
					// passed.
					c.timedOut = true;
					c.tryShow();
				}

				super.handleMessage( msg );
			}
			catch ( Exception e )
			{
				Log.w( "NGHS_CW", "", e );
			}
		}
	}
}
