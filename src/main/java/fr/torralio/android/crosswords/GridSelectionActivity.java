/*
 * Start screen listing grid files. It enables the grid cache, shows CrosswordListFragment on the
 * left and creates a game-services client whose sign-in callbacks invalidate the menu, so
 * onPrepareOptionsMenu recomputes which items are visible; it also registers for push
 * notifications. Lifecycle and activity results are forwarded to the client. Static helpers write
 * and read the gridFileID extra that GridActivity also relies on. The nested DetailsActivity shows
 * the grids of one file on its own.
 */
package fr.torralio.android.crosswords;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.Window;

import androidx.fragment.app.FragmentActivity;

import app.grid.GridFile;

import fr.torralio.android.common.DualPaneActivity;
import fr.torralio.android.crosswords.cache.GridCacheProvider;
import fr.torralio.android.crosswords.games2.GameClient;
import fr.torralio.android.crosswords.games2.GameClientFactory;
import fr.torralio.android.crosswords.notifications.PushNotifierProvider;

public class GridSelectionActivity extends DualPaneActivity {
	private GameClient gamesHelper;

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The list fragment gets first refusal; results it consumes never reach the games client.
		if (getListFragment().handleActivityResult(requestCode, resultCode, data)){
			return;
		}
		super.onActivityResult(requestCode, resultCode, data);
		gamesHelper.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Window features must be requested before the content is set up, so this precedes
		// super.onCreate.
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		super.onCreate(savedInstanceState);

		//init cache
		GridCacheProvider.getGridCache(this).enable();

		// The cache is enabled before the list fragment is attached.
		setLeftFragment(new CrosswordListFragment());

		this.findViewById(android.R.id.content).setBackgroundResource(R.drawable.mainbg);

		AppDialogs.setActivityTitleRes(this, R.string.app_name);
		AppDialogs.applyStatusBarStyle(this);

		// create the gameclient helper
		gamesHelper = GameClientFactory.create(this, new GameClient.Listener() {
			@Override
			public void onSignedOut() {
				// Both callbacks invalidate the menu, so connect and games items follow the
				// sign-in state.
				invalidateOptionsMenu();
			}

			@Override
			public void onSignInFinished(boolean succeeded, boolean userAction) {
				invalidateOptionsMenu();

			}
		});
		// The client is initialised right after creation, before onStart forwards to it.
		gamesHelper.initialize(this);
		PushNotifierProvider.getInstance().register(this, false);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.filelist_mnu, menu);
    	inflater.inflate(R.menu.common_mnu, menu);
        return true;
	}

    @Override
	public boolean onOptionsItemSelected(MenuItem pItem) {
    	switch (pItem.getItemId()) {
    		case R.id.refresh:
    			refreshList();
				return true;
    		case R.id.gs_connect:
				gamesHelper.signIn();
				return true;
    		case R.id.gs_disconnect:
    			gamesHelper.signOut();
    			return true;
    		case R.id.gs_leaderboard:
				gamesHelper.showLeaderboards(this);
    			return true;
    		case R.id.gs_achievements:
				gamesHelper.showAchievements(this);
    			return true;
    		case R.id.show_customization:
    			openCustomization();
    			return true;
    		case R.id.ratemeok:
    			CrosswordListFragment.markAsRated(this);
    			return true;
    	}

		// Any other id goes to AppDialogs with the list's groups and no grid file.
		return AppDialogs.handleMenuItem(this, pItem.getItemId(), getListFragment().getGroups(), null);
	}

    @Override
	public boolean onPrepareOptionsMenu(Menu menu) {
        boolean r=super.onPrepareOptionsMenu(menu);
        // Items change only when super lets the menu show. connected needs an available sign-in as
        // well. The connect item shows only while signed-out with sign-in available, and gs_menu
        // shows only when connected.
        if (r)
        {
	    	boolean hasSignIn = gamesHelper.isSignInAvailable();
	    	boolean connected = hasSignIn && gamesHelper.isConnected();
			MenuItem menuItem = menu.findItem(R.id.gs_connect);
			menuItem.setVisible(hasSignIn && !connected);
			menu.findItem(R.id.gs_menu).setVisible(connected);
        }

        return r;
	}

    @Override
	public void onStart() {
		super.onStart();
		// The client is started after super and stopped before super, mirroring the activity
		// lifecycle.
		gamesHelper.onStart(this);
	}

    @Override
	public void onStop() {
		gamesHelper.onStop(this);
		super.onStop();
	}


	/**
	 * refreshes the grid file list.
	 */
	private void refreshList() {
		// Does nothing when no list fragment is attached.
		CrosswordListFragment fragment=(CrosswordListFragment)getLeftFragment();
		if (fragment!=null)
		{
			fragment.startRefresh(true);
		}
	}

	/**
	 * open customization
	 */
	private void openCustomization() {
		CrosswordListFragment fragment=(CrosswordListFragment)getLeftFragment();
		if (fragment!=null)
		{
			fragment.showCustomizationDialog();
		}
	}


    private CrosswordListFragment getListFragment() {
		return (CrosswordListFragment)getLeftFragment();
	}

	/**
	 * A missing or -1 gridFileID throws IllegalArgumentException; the cached file is returned only
	 * when AppDialogs.loadIndex reports success, else null.
	 */
	public static GridFile loadGridFileFromBundle(Context pActivity, Bundle pExtras) {
		int index=pExtras.getInt("gridFileID", -1);
		if (index==-1)
			throw new IllegalArgumentException("Invalid grid file ("+index+")!");
		GridFile r=GridCacheProvider.getGridCache(pActivity).getGrid(index);
		if (AppDialogs.loadIndex(pActivity, r))
			return r;
		return null;
	}

	/**
	 * Counterpart of loadGridFileFromBundle; GridActivity.createGridArgs extends this bundle with
	 * a grid number.
	 */
	public static Bundle createGridFileArgs(int pGridFile) {
		Bundle args=new Bundle();
		args.putInt("gridFileID", pGridFile);
		return args;
	}

	public static class DetailsActivity extends FragmentActivity {
		private GridListFragment fragment;

		@Override
		protected void onCreate(Bundle savedInstanceState) {
            try {
            	// super.onCreate sits inside the try, so a failure there also shows the error and
            	// finishes.
            	super.onCreate(savedInstanceState);
            	GridFile file=loadGridFileFromBundle(this, getIntent().getExtras());
            	if (file==null){
            		this.finish();
            		return;
            	}
            	AppDialogs.setActivityTitleText(this, getIntent().getStringExtra("title")+" - "+file.getGridSetName());
                AppDialogs.applyStatusBarStyle(this);

            	// After recreation the fragment manager restores the fragment, which is looked up
            	// again for the menu.
            	if (savedInstanceState == null) {
            		// only creates fragment on first run
            		this.fragment = new GridListFragment();
            		fragment.setArguments(getIntent().getExtras());

            		getSupportFragmentManager()
						.beginTransaction()
					    .add(android.R.id.content, fragment)
					    .commit();
            	} else
            		this.fragment = (GridListFragment) getSupportFragmentManager().findFragmentById(android.R.id.content);
        		// The background depends on the file's grid type.
        		this.findViewById(android.R.id.content).setBackgroundResource(AppResources.getBackgroundRes(file.getGridType()));
            } catch (Exception e) {
            	AppDialogs.showMessage(this, getString(R.string.unable_open), e);
            	finish();
            }
		}

		@Override
		public boolean onCreateOptionsMenu(Menu menu) {
		    MenuInflater inflater = getMenuInflater();
	    	inflater.inflate(R.menu.common_mnu, menu);
	        return true;
		}

	    @Override
		public boolean onOptionsItemSelected(MenuItem pItem) {
	        // With no fragment, null is passed instead of the file's puzzles.
	        return AppDialogs.handleMenuItem(this, pItem.getItemId(), null, fragment==null ? null : fragment.getPuzzles());
	    }
	}

}
