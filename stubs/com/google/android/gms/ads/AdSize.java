// Stand-in for Google Mobile Ads' AdSize (not served here): a banner size in dp, width -1 being
// the full width.
package com.google.android.gms.ads;

public final class AdSize
{
	public static final AdSize BANNER       = new AdSize( 320, 50 );
	public static final AdSize SMART_BANNER = new AdSize( -1, 50 );

	final int widthDp;
	final int heightDp;

	private AdSize( int widthDp, int heightDp )
	{
		this.widthDp = widthDp;
		this.heightDp = heightDp;
	}
}
