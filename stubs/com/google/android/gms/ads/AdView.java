// Stand-in for Google Mobile Ads' AdView banner (not served here): a plain grey box of the ad
// size; a load reports loaded on the main thread, and destroy() logs the banner and drops its
// listener.
package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;

public class AdView extends View
{
	private final Handler main = new Handler( Looper.getMainLooper() );
	private String        adUnitId;
	private AdSize        adSize = AdSize.BANNER;
	private AdListener    listener;

	public AdView( Context context )
	{
		super( context );
	}

	public void setAdUnitId( String adUnitId )
	{
		this.adUnitId = adUnitId;
	}

	public void setAdSize( AdSize adSize )
	{
		this.adSize = adSize;
		requestLayout();
	}

	public void setAdListener( AdListener listener )
	{
		this.listener = listener;
	}

	public void loadAd( AdRequest request )
	{
		Log.i( "AdsStandIn", "banner load " + adUnitId + " " + request );
		main.post( new Runnable()
		{
			@Override
			public void run()
			{
				if ( listener != null )
				{
					listener.onAdLoaded();
				}
			}
		} );
	}

	public void destroy()
	{
		Log.i( "AdsStandIn", "banner destroy " + adUnitId );
		listener = null;
	}

	@Override
	protected void onMeasure( int widthMeasureSpec, int heightMeasureSpec )
	{
		float density = getResources().getDisplayMetrics().density;
		int width = adSize.widthDp < 0 ? MeasureSpec.getSize( widthMeasureSpec ) : Math.round( adSize.widthDp * density );
		setMeasuredDimension( resolveSize( width, widthMeasureSpec ), resolveSize( Math.round( adSize.heightDp * density ), heightMeasureSpec ) );
	}

	@Override
	protected void onDraw( Canvas canvas )
	{
		canvas.drawColor( Color.LTGRAY );
	}
}
