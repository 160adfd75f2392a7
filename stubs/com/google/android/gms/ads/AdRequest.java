// Stand-in for Google Mobile Ads' AdRequest (not served here): the keywords, gender and network
// extras of a request, which the stand-in ads only log.
package com.google.android.gms.ads;

import com.google.android.gms.ads.mediation.admob.AdMobExtras;

import java.util.ArrayList;
import java.util.List;

public final class AdRequest
{
	public static final int GENDER_MALE   = 1;
	public static final int GENDER_FEMALE = 2;

	private final List<String> keywords;
	private final int          gender;
	private final AdMobExtras  extras;

	private AdRequest( Builder b )
	{
		keywords = b.keywords;
		gender = b.gender;
		extras = b.extras;
	}

	@Override
	public String toString()
	{
		return "keywords=" + keywords + " gender=" + gender + " extras=" + extras;
	}

	public static final class Builder
	{
		private final List<String> keywords = new ArrayList<>();
		private int                gender   = 0;
		private AdMobExtras        extras;

		public Builder addKeyword( String keyword )
		{
			keywords.add( keyword );
			return this;
		}

		public Builder setGender( int gender )
		{
			this.gender = gender;
			return this;
		}

		public Builder addNetworkExtras( AdMobExtras extras )
		{
			this.extras = extras;
			return this;
		}

		public AdRequest build()
		{
			return new AdRequest( this );
		}
	}
}
