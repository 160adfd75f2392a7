/*
 * Used when ads are off or building them failed: the end trigger goes straight to proceed, back
 * presses are never consumed and every other call does nothing.
 */
package fr.torralio.android.crosswords.ads;

import android.os.Bundle;

import fr.torralio.android.crosswords.GridActivity;

public class NoAdController extends AdController
{
	protected NoAdController( GridActivity activity )
	{
		super( activity );
	}

	@Override
	public void onTrigger()
	{
		proceed();
	}

	@Override
	public void restoreState( Bundle savedInstanceState )
	{
	}

	@Override
	protected void showAd()
	{
	}

	@Override
	public boolean onBackPressed()
	{
		return false;
	}

	@Override
	public void onStart()
	{
	}

	@Override
	public void onStop()
	{
	}
}
