package fr.torralio.android.crosswords.ads;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

import fr.torralio.android.crosswords.GridActivity;

import java.util.Iterator;

/**
 * Runs controllers one after another. Each one reports through onFinished, and the next one
 * inherits the previous state, the restore bundle and the start.
 */
public class AdChain extends AdController implements AdController.AdCallback
{
	private Iterator<AdController> remaining = null;
	private AdController           current   = null;

	private boolean restored = false;
	private Bundle  savedState = null;

	private boolean started = false;
	private boolean stopped = false;

	public AdChain( GridActivity activity, Iterator<AdController> chain )
	{
		super( activity );

		remaining = chain;
		if ( remaining.hasNext() )
		{
			// INIT CHAIN
			current = remaining.next();
			current.setCallback( this );
			current.setRequestedState( -1 );
		}
		else
		{
			current = null;
		}
	}

	private void advance()
	{
		if ( current == null )
		{
			return;
		}
		int state = current.getState();
		// State 0 means the current controller showed nothing, so the chain stops without calling
		// its own callback.
		if ( state == 0 )
		{
			// NO MORE SHOWABLE ADS
			return;
		}

		// After onStop the chain neither advances nor reports.
		if ( !stopped )
		{
			// GO TO NEXT AD
			// CHECK NEXT AD EXISTS
			// PROCEED TO NEXT AD
			if ( remaining.hasNext() )
			{
				// STOP CURRENT AD
				current.onStop();
				current.setCallback( null );
				// JUMP TO NEXT AD
				current = remaining.next();
				current.setCallback( this );
				// The next controller takes over the previous state instead of drawing its own.
				current.setRequestedState( state );
				// APPLY PREVIOUS STATES OF THE CHAIN
				if ( restored )
				{
					// Replays lifecycle calls the chain already received, so a controller reached
					// later is in the same position as the others.
					current.restoreState( savedState );
				}
				if ( started )
				{
					current.onStart();
				}
			}
			else
			{
				// PROCEED TO WHATEVER NEEDED TO DO WHEN AD IS DONE
				AdCallback callback = getCallback();
				if ( callback != null )
				{
					callback.onFinished();
				}
			}
		}
	}

	private final Runnable advanceTask = new Runnable()
	{
		@Override public void run()
		{
			try
			{
				advance();
			}
			catch ( Throwable e )
			{
				Log.d( "NGHS_CW", "tnae", e );
			}
		}
	};

	@Override
	protected void showAd()
	{
		if ( current == null )
		{
			return;
		}
		try
		{
			current.showAd();
		}
		catch ( Throwable e )
		{
			Log.d( "NGHS_CW", "", e );
		}
	}

	@Override
	public void onTrigger()
	{
		if ( current == null )
		{
			return;
		}
		try
		{
			current.onTrigger();
		}
		catch ( Throwable e )
		{
			Log.d( "NGHS_CW", "", e );
		}
	}

	@Override
	public boolean onBackPressed()
	{
		if ( current == null )
		{
			return false;
		}
		try
		{
			return current.onBackPressed();
		}
		catch ( Throwable e )
		{
			Log.d( "NGHS_CW", "", e );
			return false;
		}
	}

	@Override
	public void onStart()
	{
		if ( current == null )
		{
			return;
		}
		started = true;
		try
		{
			current.onStart();
		}
		catch ( Throwable e )
		{
			Log.d( "NGHS_CW", "", e );
		}
	}

	@Override
	public void onStop()
	{
		if ( current == null )
		{
			return;
		}
		stopped = true;
		try
		{
			current.onStop();
		}
		catch ( Throwable e )
		{
			Log.d( "NGHS_CW", "", e );
		}
	}

	@Override
	public void onFinished()
	{
		if ( current != null )
		{
			// Clearing the callback first means a repeated onFinished from the same controller is
			// ignored.
			current.setCallback( null );

			final Activity activity = getActivity();
			if ( activity != null )
			{
				// advance is posted to the UI thread, where it sets up the next controller.
				activity.runOnUiThread( advanceTask );
			}
		}
	}

	@Override public void restoreState( Bundle savedInstanceState )
	{
		if ( current == null )
		{
			return;
		}
		restored = true;
		// Kept so that controllers reached later can be restored with the same bundle.
		savedState = savedInstanceState;

		try
		{
			current.restoreState( savedInstanceState );
		}
		catch ( Throwable e )
		{
			Log.d( "NGHS_CW", "", e );
		}
	}
}
