package fr.torralio.android.common;

import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;

import fr.torralio.android.crosswords.R;

/**
 * This class is a helper class to use when fragments have to be displayed on one pane or two panes regarding display
 * characteristics. <br/>
 * 
 * 
 */
public abstract class DualPaneActivity extends FragmentActivity {

	/**
	 * Set by setupLayout: true when the inflated layout contains the right_fragment container.
	 */
	protected boolean dualPane = false;

	/**
	 * Creates the activity with the given content view and detects whether a right pane is present. <br/>
	 * 
	 * @param savedInstanceState
	 *            the saved state passed to onCreate
	 * @param aContentView
	 *            the layout resource to display
	 */
	public void setupLayout(Bundle savedInstanceState, int aContentView) {
		// This runs FragmentActivity.onCreate itself, so it must be called exactly once per
		// creation, in place of super.onCreate.
		super.onCreate(savedInstanceState);
		setContentView(aContentView);
		// Two-pane mode depends only on whether the right container exists in the layout.
		dualPane = (findViewById(R.id.right_fragment) != null);
	}

	/**
	 * Replace the current fragment by the new one in parameter on the pane for left fragment
	 * 
	 * @param aFragment
	 */
	public final void setLeftFragment(Fragment aFragment) {
		replaceFragment(R.id.left_fragment, aFragment);
	}

	/**
	 * Replace the current fragment by the new one in parameter on the pane for right fragment
	 * 
	 * @param aFragment
	 */
	public final void setRightFragment(Fragment aFragment) {
		replaceFragment(R.id.right_fragment, aFragment);
	}

	/**
	 * Remove the right fragment.<br/>
	 */
	public final void removeRightFragment() {
		Fragment rightFragment = getRightFragment();
		if (rightFragment == null) {
			// No fragment to remove
			return;
		}
		// commit() is applied asynchronously, and calling it after the state has been saved throws
		// IllegalStateException.
		FragmentTransaction lTransaction = getSupportFragmentManager().beginTransaction();
		lTransaction.remove(rightFragment);
		lTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
		lTransaction.commit();
	}

	/**
	 * 
	 * @return the left fragments
	 */
	public final Fragment getLeftFragment() {
		return getSupportFragmentManager().findFragmentById(R.id.left_fragment);
	}

	/**
	 * 
	 * @return the right fragments
	 */
	public final Fragment getRightFragment() {
		return getSupportFragmentManager().findFragmentById(R.id.right_fragment);
	}

	/**
	 * 
	 * @return true if the layout contains the right pane, so that the activity can show two fragments.
	 */
	public final boolean isDualPane() {
		return dualPane;
	}

	// //////////////////////////////////////////
	// Activity
	// //////////////////////////////////////////

	@Override
	public void onCreate(Bundle savedInstanceState) {
		setupLayout(savedInstanceState, R.layout.dual_fragments);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	// //////////////////////////////////////////
	// Private Methods.
	// //////////////////////////////////////////

	private void replaceFragment(int containerId, final Fragment aFragment) {
		// The swap is applied asynchronously, so getLeftFragment or getRightFragment may still
		// return the old fragment right after this call.
		FragmentTransaction lTransaction = getSupportFragmentManager().beginTransaction();
		lTransaction.replace(containerId, aFragment);
		lTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
		lTransaction.commit();
	}

	public final void setRightPaneVisible(final boolean visible) {
		// Does nothing on single-pane layouts.
		if (dualPane) {
			final Fragment rightFragment = getRightFragment();
			View rightPane = findViewById(R.id.right_fragment);
			if (rightFragment != null) {
				FragmentTransaction lTransaction = getSupportFragmentManager().beginTransaction();
				if (visible) {
					lTransaction.show(rightFragment);
				}
				else {
					lTransaction.hide(rightFragment);
				}
				lTransaction.commit();
				rightFragment.setMenuVisibility(visible);
			}
			// The container is also made GONE, so a hidden pane takes no layout space.
			if (rightPane != null)
				rightPane.setVisibility(visible ? View.VISIBLE : View.GONE);
		}
	}
}
