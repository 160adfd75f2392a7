/*
 * Base for the in-game ad controllers. Subclasses set an integer state and may honour a requested
 * state, tryShow shows an ad at most once per instance, and proceed asks the activity to finish.
 * The activity is held weakly, so getActivity may return null and callers check for it.
 */
package fr.torralio.android.crosswords.ads;

import android.os.Bundle;

import fr.torralio.android.crosswords.GridActivity;

import java.lang.ref.WeakReference;

public abstract class AdController
{
	private AdCallback                callback;
	private boolean                   shown = false;
	private WeakReference<GridActivity> activityRef;

	private int state;
	/**
	 * -1 means no state was requested; InterstitialAdController then picks a state itself.
	 */
	private int requestedState = -1;

	protected AdController( GridActivity activity )
	{
		this.activityRef = new WeakReference<>( activity );
	}

	public final void setCallback( AdCallback callback )
	{
		this.callback = callback;
	}

	public boolean isAllowed()
	{
		// State 1 is the only value that disallows.
		return state != 1;
	}

	public interface AdCallback
	{
		public void onFinished();
	}

	public abstract void restoreState( Bundle savedInstanceState );

	protected abstract void showAd();

	public abstract void onTrigger();

	public abstract boolean onBackPressed();

	public abstract void onStart();

	public abstract void onStop();

	void proceed()
	{
		GridActivity activity = getActivity();
		if ( activity != null )
		{
			activity.scheduleFinish();
		}
	}

	protected final GridActivity getActivity()
	{
		return activityRef.get();
	}

	protected final int getState()
	{
		return state;
	}

	protected final int getRequestedState()
	{
		return requestedState;
	}

	public final AdCallback getCallback()
	{
		return callback;
	}

	protected final synchronized void tryShow()
	{
		// The flag is set under the instance lock before showAd, so a second call, from the
		// timeout or from the load listener, does nothing.
		if ( !shown )
		{
			shown = true;
			showAd();
		}
	}

	protected final void setState( int state )
	{
		this.state = state;
	}

	protected final void setRequestedState( int requestedState )
	{
		this.requestedState = requestedState;
	}
}
