/*
 * Builds the ad controller for a game screen and shows the startup interstitial. Without ads the
 * controller is a NoAdController. With ads it is an AdChain of interstitial controllers whose
 * order depends on the "uls" setting, and any failure while building falls back to a
 * NoAdController. Each result is wrapped in a VolatileBox.
 */
package fr.torralio.android.crosswords.ads;

import android.app.Activity;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.InterstitialAd;

import app.holder.VolatileBox;
import fr.torralio.android.common.WeightedShuffler;
import fr.torralio.android.crosswords.GridActivity;
import fr.torralio.android.crosswords.R;
import fr.torralio.android.crosswords.SettingsStore;

import java.util.Vector;

public final class AdManager
{
	public static VolatileBox<AdController> createController( GridActivity activity, boolean allowAds )
	{
		if ( allowAds )
		{
			// A positive "uls" value selects the chain whose first controller goes through
			// applyOrder with the "po2" weights.
			if ( SettingsStore.getInt( "uls", 0 ) > 0 )
			{
				return createPercentChain( activity );
			}
			else
			{
				return createSimpleChain( activity );
			}
		}
		else
		{
			return new VolatileBox<>( new NoAdController( activity ) );
		}
	}

	private static VolatileBox<AdController> createSimpleChain( GridActivity activity )
	{
		VolatileBox<AdController> result = new VolatileBox<>( null );
		try
		{
			Vector<AdController> chain = new Vector<>( 2 );
			// Two controllers on different ad units; the chain starts with the first and moves to
			// the second only when the first reports onFinished with a nonzero state.
			chain.add( new InterstitialAdController( activity, activity.getString( R.string.ADMOB_INGAME_NOTEXT_INTERSTITIAL_ID ) ) );
			chain.add( new InterstitialAdController( activity, activity.getString( R.string.ADMOB_INGAME_LASTALL_INTERSTITIAL_ID ) ) );
			result.setValue( new AdChain( activity, chain.iterator() ) );
		}
		catch ( Throwable e )
		{
			// Any throwable while building, such as a missing string resource, leaves the box
			// holding a controller that shows nothing.
			Log.w( "NGHS_CW", "af", e );
			result.setValue( new NoAdController( activity ) );
		}
		return result;
	}

	private static VolatileBox<AdController> createPercentChain( GridActivity activity )
	{
		VolatileBox<AdController> result = new VolatileBox<>( null );
		try
		{
			Vector<AdController> chain = new Vector<>( 5 );
			chain.add( new InterstitialAdController( activity, activity.getString( R.string.ADMOB_INGAME_NOTEXT_INTERSTITIAL_ID ) ) );
			// The weights are applied while the vector holds only the first controller, so the
			// controller added next always stays last.
			applyOrder( chain, SettingsStore.get( "po2", "98,2" ) );
			chain.add( new InterstitialAdController( activity, activity.getString( R.string.ADMOB_INGAME_LASTALL_INTERSTITIAL_ID ) ) );
			result.setValue( new AdChain( activity, chain.iterator() ) );
		}
		catch ( Throwable e )
		{
			// A weight string that does not parse as integers also ends here, through
			// NumberFormatException.
			Log.w( "NGHS_CW", "af", e );
			result.setValue( new NoAdController( activity ) );
		}
		return result;
	}

	public static void showStartupInterstitial( final Activity activity, boolean adsAllowed )
	{
		if ( adsAllowed )
		{
			try
			{
				final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences( activity );
				// The stored counter cycles and the ad shows only when it reads 0: stored 0 shows
				// and saves 1, 1 saves 2, 2 saves 3, and 3 reads as 0 again, so the first launch
				// and every third one after it show the ad.
				int count = prefs.getInt( "AdSTCnt3", 0 ) % 3;
				prefs.edit().putInt( "AdSTCnt3", count + 1 ).apply();
				final InterstitialAd interstitial = new InterstitialAd( activity );
				interstitial.setAdUnitId( activity.getString( R.string.ADMOB_STARTUP_INTERSTITIAL_ID ) );
				interstitial.setAdListener( new AdListener()
				{
					@Override
					public void onAdLoaded()
					{
						if ( count == 0 )
						{
							interstitial.show();
						}
					}

					@Override
					public void onAdClosed()
					{

					}

					@Override
					public void onAdFailedToLoad( int errorCode )
					{

					}
				} );
				// The ad is loaded on every call; the count only decides whether it is shown once
				// loaded.
				interstitial.loadAd( AdRequestFactory.buildRequest( activity ) );
			}
			catch ( Throwable e )
			{
				Log.w( "NGHS_CW", "af", e );
			}
		}
	}

	private static void applyOrder( Vector<AdController> controllers, String order )
	{
		Vector<AdController> toRemove = new Vector<>();

		String[] values       = order.split( "," );
		int[]    valuesInt    = new int[ values.length ];
		for ( int i = 0; i < values.length; i++ )
		{
			valuesInt[ i ] = Integer.parseInt( values[ i ] );
			// A zero weight marks the controller at the same index for removal; with the default
			// "98,2" neither weight is zero. Weights past the vector's size mark nothing.
			if ( valuesInt[ i ] == 0 && i < controllers.size() ) { toRemove.add( controllers.get( i ) ); }
		}

		WeightedShuffler.shuffleWeighted( controllers, valuesInt );

		// Removal is by object after the shuffle, so a marked controller is removed wherever the
		// shuffle moved it.
		controllers.removeAll( toRemove );
	}

	public static void warmUp( Activity activity )
	{
	}
}
