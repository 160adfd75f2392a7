/*
 * Builds an ad request with keywords from the ad_kw string array, a gender from the settings when
 * it is 1 (female) or 2 (male), left unset for any other value, and network extras carrying text,
 * background and link colours as hex strings.
 */
package fr.torralio.android.crosswords.ads;

import android.app.Activity;
import android.os.Bundle;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.mediation.admob.AdMobExtras;

import fr.torralio.android.crosswords.R;
import fr.torralio.android.crosswords.Settings;

public final class AdRequestFactory
{
	public static AdRequest buildRequest( Activity context )
	{
		AdRequest.Builder b = new AdRequest.Builder();

		// AD OPTIONS
		for ( String kw : context.getResources().getStringArray( R.array.ad_kw ) )
		{
			b.addKeyword( kw );
		}

		int gender = Settings.getGfGender( context );
		if ( gender == 1 )
		{
			b.setGender( AdRequest.GENDER_FEMALE );
		}
		else if ( gender == 2 )
		{
			b.setGender( AdRequest.GENDER_MALE );
		}

		final Bundle extras = new Bundle();
		extras.putString( "color_text",  "000000"  );
		extras.putString( "color_bg",    "7cb1c1" );
		extras.putString( "color_link",  "2b2b2b" );
		b.addNetworkExtras( new AdMobExtras( extras ) );

		return b.build();
	}
}
