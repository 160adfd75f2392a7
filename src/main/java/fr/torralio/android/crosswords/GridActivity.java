/*
 * Hosts the play screen: it loads the Board named by the intent extras (grid file id plus grid
 * number), shows a PuzzleFragment on the left and, in dual-pane mode, a ClueFragment on the right,
 * and wires the virtual keyboard to the puzzle fragment. Hardware keys go to the puzzle fragment
 * first, then to the keyboard. Menu items go to AppDialogs, then to the grid type, then to a local
 * switch. A preference watcher flags keyboard-related changes, and onResume relaunches the
 * activity to apply them. A weakly referenced handler posts the delayed hint dialog and the
 * delayed finish.
 */
package fr.torralio.android.crosswords;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.OnSharedPreferenceChangeListener;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import app.grid.Board;
import app.grid.GridFile;
import app.grid.KeyboardLayout;
import app.holder.VolatileBox;

import fr.torralio.android.common.DualPaneActivity;
import fr.torralio.android.crosswords.ads.AdController;
import fr.torralio.android.crosswords.ads.AdManager;
import fr.torralio.android.crosswords.cache.GridCacheProvider;
import fr.torralio.android.crosswords.cache.ProductStore;
import fr.torralio.android.crosswords.gridtype.GridType;
import fr.torralio.android.crosswords.gridtype.GridTypes;
import fr.torralio.android.crosswords.view.GridView;
import fr.torralio.android.crosswords.view.VirtualKeyboard;

import java.io.IOException;
import java.lang.ref.WeakReference;

public class GridActivity extends DualPaneActivity {
    /**
     * Registered in onCreate and unregistered in onDestroy; onPause clears it, so only changes
     * made while the screen is paused cause the relaunch in onResume.
     */
    private final PrefsChangeWatcher prefsWatcher=new PrefsChangeWatcher();
	private Handler handler;
	private PuzzleFragment playFragment;
	private VirtualKeyboard keyboard;
	/**
	 * Set near the end of onCreate; it stays null when onCreate returns early or throws, so every
	 * later use is wrapped in a catch.
	 */
	private VolatileBox<AdController> adControllerBox;


	public GridActivity(){
		// The no-argument Handler binds to the looper of the thread that constructs the activity.
		this.handler=new WeakHandler(this);
	}

	public void scheduleFinish(){
		// The finish runs 100 ms later through WeakHandler, and is dropped if the activity has
		// been collected by then.
		handler.sendMessageDelayed(handler.obtainMessage(MSG_FINISH), 100);
	}


	protected static final int MSG_HINT=0;
	protected static final int MSG_FINISH=1;
    /**
     * Static and holding only a weak reference, so a pending delayed message does not keep a
     * destroyed activity reachable.
     */
    public static class WeakHandler extends Handler{
		final WeakReference<GridActivity> activityRef;

		public WeakHandler(GridActivity activity) {
	        super();
	        this.activityRef=new WeakReference<GridActivity>(activity);
	    }

	    @Override
	    public void handleMessage(Message msg) {
	    	try {
	    		GridActivity ac=this.activityRef.get();
	    		if (ac==null)
	    			return;

	    		switch (msg.what) {
	    			case MSG_HINT:
	    				AppDialogs.showFragmentDialog(ac, TricksFragment.newInstance());
	    				break;
	    			case MSG_FINISH:
	    				ac.finish();
	    				break;
	    		}
				super.handleMessage(msg);
	    	} catch (Exception e) {
	    		Log.w("NGHS_CW", "", e);
	    	}
	    }
    };


	/**
	 * Returns null both when loading throws (after showing the error) and when loadGridFromBundle
	 * itself returns null.
	 */
	public Board openGrid() {
		try {
			return loadGridFromBundle(this, getIntent().getExtras());
		} catch (Exception e) {
			AppDialogs.showMessage(this, getString(R.string.unable_open), e);
		}
		return null;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
    		// Request code 1 passes the returned data on as this activity's result and notifies
    		// the ad controller; the return skips super, but a failure falls through to super.
    		case 1:
    	    	try {
	    			setResult(RESULT_OK, data);
    				adControllerBox.getValue().onTrigger();
	    			return;
    	    	} catch (Throwable e) {
    	    		Log.w("NGHS_CW", "or", e);
    	    	}
    			break;
    	}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		try {
			// The ad controller may consume the back press, for example to close something it
			// shows.
			if (adControllerBox.getValue().onBackPressed())
				return;
		} catch (Throwable e) {
            Log.w("NGHS_CW", "os", e);
		}
		super.onBackPressed();
	}


    @Override
	public void onCreate(Bundle pSavedInstanceState) {
		try {
			super.setupLayout(pSavedInstanceState, R.layout.playboard);

			SharedPreferences preferences=PreferenceManager.getDefaultSharedPreferences(this);
			boolean tricksEnabled=preferences.getBoolean("disp_tricks", true);

			// The fragment receives the same extras, so it loads the same grid that openGrid loads
			// below.
			this.playFragment = new PuzzleFragment();
			playFragment.setArguments(getIntent().getExtras());
			this.setLeftFragment(playFragment);

			Board grid=openGrid();
			// Returning here leaves adControllerBox null. The lifecycle methods below that use it
			// catch and log the resulting exception.
			if (grid==null){
				finish();
				return;
			}
			AppDialogs.setActivityTitleText(this, getIntent().getStringExtra("title")+" - "+grid.getDescription().getName());
			AppDialogs.applyStatusBarStyle(this);


			keyboard=findViewById(R.id.kb);

			// Layout choice: the grid file's layout, else code 1; a kb_layout preference other
			// than "_AUTO_" replaces it unless the layout code is 4 or 5. For example, file layout
			// 2 with a known preferred name uses the preferred layout, while file layout 4 stays
			// 4. An unknown name keeps the current layout.
			KeyboardLayout layout=grid.getGridFile().getKeyboardLayout();
			if (layout==null)
				layout=KeyboardLayout.findByCode(1);
			String layoutName=preferences.getString("kb_layout", "_AUTO_");
			if (!"_AUTO_".equals(layoutName)&&layout.getCode()!=4&&layout.getCode()!=5){
				// layouts 4 and 5 are kept whatever the preference says
				KeyboardLayout selectedLayout=KeyboardLayout.findByName(layoutName);
				if (selectedLayout!=null)
					layout=selectedLayout;
			}
			keyboard.setKeyboardLayout(layout);
			keyboard.setTransmitTrueKeys(true);
			keyboard.setFeedbackEnabled(preferences.getBoolean("kb_feedback", true));
			keyboard.setSize(VirtualKeyboard.KeySize.parse(preferences.getString("kb_size", "MEDIUM")));
			// A key press that reports no change writes the cell at once, while a changed key
			// writes on release instead.
			keyboard.setOnVirtualKeyListener(new VirtualKeyboard.KeyListener() {

				@Override
				public void onKeyChanged(int pBlock, int pKeyCode) {
				}

				@Override
				public void onKeyReleased(int pBlock, int pKeyCode,
						boolean pChanged) {
					if (pChanged){
						playFragment.updateCell(pBlock, pKeyCode);
					}
				}

				@Override
				public void onKeyPressed(int pBlock, int pKeyCode,
						boolean pChanged) {
					if (!pChanged)
						playFragment.updateCell(pBlock, pKeyCode);
				}

			});

			if (this.isDualPane()){
				// The right pane shows clues only when the grid type is known and has a clue list;
				// otherwise the pane is hidden.
				GridType type= grid!=null ? GridTypes.getByCode(grid.getGridType()) : null;
				if (type!=null&&type.hasClueList()){
					ClueFragment detailsFragment = new ClueFragment();
					detailsFragment.setArguments(getIntent().getExtras());
					this.setRightFragment(detailsFragment);
				}else
					this.setRightPaneVisible(false);
			}



			this.findViewById(android.R.id.content).setBackgroundResource(AppResources.getBackgroundRes(grid.getGridType()));
			preferences.registerOnSharedPreferenceChangeListener(this.prefsWatcher);

			ProductStore productStore=GridCacheProvider.getWordListCache(this);
			// Ads are allowed only when the grid file's ad type is 1 and the product store does
			// not report no-ads.
			boolean adsAllowed = grid.getGridFile().getAdType() == 1 && !productStore.isNoAds();
			this.adControllerBox=AdManager.createController(this, adsAllowed);
			// The saved state is null on first creation, and restoreState receives it as is.
			this.adControllerBox.getValue().restoreState(pSavedInstanceState);

			// The hint dialog follows 150 ms later, only when disp_tricks is on (default true) and
			// the ad controller reports allowed.
			if (tricksEnabled&&adControllerBox.getValue().isAllowed())
				handler.sendMessageDelayed(handler.obtainMessage(MSG_HINT), 150);
		} catch (Exception e) {
			// Any failure during setup shows the error and closes the screen.
			AppDialogs.showMessage(this, getString(R.string.unable_open), e);
			finish();
		}
    }


	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
	    MenuInflater inflater = getMenuInflater();
	    inflater.inflate(R.menu.play_mnu, menu);
    	inflater.inflate(R.menu.common_mnu, menu);
        return true;
	}

	@Override
	public void onDestroy() {
		try {
			PreferenceManager.getDefaultSharedPreferences(this).unregisterOnSharedPreferenceChangeListener(prefsWatcher);
		} catch (Throwable e) {
			Log.w("NGHS_CW", e);
		}
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int pKeyCode, KeyEvent pEvent) {
		// The puzzle fragment gets first refusal, then the virtual keyboard, then the default
		// handling.
		if (playFragment.dispatchKey(pKeyCode, pEvent))
			return true;
		if (this.keyboard.onKeyDown(pKeyCode, pEvent))
			return true;
		return super.onKeyDown(pKeyCode, pEvent);
	}

	@Override
	public boolean onKeyUp(int pKeyCode, KeyEvent pEvent) {
		// Only the virtual keyboard takes key-up events; the puzzle fragment sees key-down only.
		if (this.keyboard.onKeyUp(pKeyCode, pEvent))
			return true;
		return super.onKeyUp(pKeyCode, pEvent);
	}

    @Override
	public boolean onOptionsItemSelected(MenuItem pItem) {
		try {
	    	int id=pItem.getItemId();
	    	// With no grid, or when AppDialogs reports the item handled, control goes straight to
	    	// super; otherwise the grid type may consume it before the local switch.
	    	Board grid=playFragment==null ? null : playFragment.getGrid();
	    	if (grid!=null&&!AppDialogs.handleMenuItem(this, id, null, grid.getGridFile())) {
		    	final GridView gridView = playFragment.getGridView();

		    	GridType caps = GridTypes.getByCode(grid.getGridType());
		    	if (caps.onMenuItemSelected(pItem, grid, gridView))
		            return true;

	        	switch (id) {
	        		case R.id.solution_box:
	        			// checkSolved follows each reveal, so revealing the last missing cell can
	        			// complete the grid.
	        			grid.revealCell(gridView.getSelectedRow(), gridView.getSelectedCol());
	        			grid.checkSolved();
	        			gridView.postInvalidate();
	        			return true;
	        		case R.id.show_hint:
	        			grid.revealHint(gridView.getSelectedRow(), gridView.getSelectedCol(), gridView.isAcross());
	        			grid.checkSolved();
	        			gridView.postInvalidate();
	        			return true;
	        		case R.id.restart:
			            // The reset runs only after the user confirms the dialog.
			            DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
			                @Override
			                public void onClick(DialogInterface dialog, int which) {
			                	grid.reset();
			    	        	gridView.markWrongLetters(false);
			                    gridView.postInvalidate();
			                }
			            };
			            AppDialogs.createConfirmDialog(this, R.string.restart, listener).show();
	        			return true;
	        		case R.id.clear_errors:
	        			gridView.clearWrongLetters();
	        			gridView.postInvalidate();
	        			return true;
	        		case R.id.show_errors:
	        			// markWrongLetters(true) returns false when there was nothing to mark,
	        			// which shows the "no error" toast.
	        			if (!gridView.markWrongLetters(true))
	    	        		Toast.makeText(this, R.string.no_error, Toast.LENGTH_SHORT).show();
	        			gridView.postInvalidate();
	        			return true;
	        		case R.id.solution_full:
	        			grid.revealSolution();
		    	        gridView.markWrongLetters(false);
	        			gridView.postInvalidate();
	        			return true;
	        	}
				
	    	}
		} catch (Throwable e) {
			// Errors are logged and the item then falls through to super.
			Log.d("NGHS_CW", "mnu", e);
		}
		return super.onOptionsItemSelected(pItem);
	}

	@Override
	public void onPause() {
        this.prefsWatcher.reset();
		super.onPause();
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Returning false hides the menu while the fragment, grid or grid view is not ready.
		if(!super.onPrepareOptionsMenu(menu))
			return false;

		if (this.playFragment==null)
			return false;

		Board grid=playFragment.getGrid();
		if (grid==null)
			return false;

		GridView gridView=this.playFragment.getGridView();
    	if (gridView==null)
    		return false;

		{
	    	MenuItem item=menu.findItem(R.id.clear_errors);
	    	if (item!=null)
	    		item.setVisible(gridView.hasMarkedWrongLetters());

	    }

		GridType caps = GridTypes.getByCode(grid.getGridType());
    	// The grid type adjusts the remaining items for its own kind of puzzle.
    	caps.updateMenu(menu, grid, gridView);

        return true;
	}

	@Override
	public void onResume() {
		super.onResume();
        // Relaunching the same intent without animation and finishing rebuilds the screen, so
        // onCreate reapplies the changed keyboard settings.
        if (this.prefsWatcher.isChanged()){
        	this.prefsWatcher.reset();

            Intent intent=getIntent();
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            startActivity(intent);
            this.finish();
        }
	}

	@Override
	public void onStart() {
		super.onStart();
		try {
			adControllerBox.getValue().onStart();
	    } catch (Throwable e) {
	        Log.w("NGHS_CW", "os", e);
	    }
	}

	@Override
	public void onStop() {
		try {
			adControllerBox.getValue().onStop();
	    } catch (Throwable e) {
	        Log.w("NGHS_CW", "os", e);
	    }
		super.onStop();
	}


    /**
     * Sticky flag: once a watched key changes, later callbacks are ignored until reset.
     */
    private static class PrefsChangeWatcher implements OnSharedPreferenceChangeListener {
        private boolean    changed = false;

        /**
         * Changes to any other key, such as disp_tricks, never trigger a relaunch.
         */
        private static final String[] watchedKeys={"use_native_kb", "kb_feedback", "kb_layout", "kb_size", "ndoku_sel", "ndoku_clues"};

        /**
         * checks if preferences were changed
         * @return true if preferences were changed
         */
        public boolean isChanged() {
        	return changed;
        }

        /**
         * reset preference changes to false (preferences consumed)
         */
        public void reset() {
        	this.changed=false;
        }

		@Override
		public void onSharedPreferenceChanged(SharedPreferences pPrefs, String pKey) {
			if (changed)
				return;
            for (String watchedKey : watchedKeys) {
            	if (watchedKey.equals(pKey)){
            		changed=true;
            		return;
            	}
            }
		}
	}

	/**
	 * A missing or -1 gridNumber throws IllegalArgumentException. The grid file comes from
	 * GridSelectionActivity.loadGridFileFromBundle, which throws on a missing gridFileID. Null is
	 * returned when AppDialogs.loadIndex reports failure.
	 */
	public static Board loadGridFromBundle(Context context, Bundle pExtras) throws IOException {
		int index=pExtras.getInt("gridNumber", -1);
		if (index==-1)
			throw new IllegalArgumentException("Invalid grid ("+index+")!");

		GridFile gridSet=GridSelectionActivity.loadGridFileFromBundle(context, pExtras);
		if (AppDialogs.loadIndex(context, gridSet)){
			synchronized (gridSet) {
				// The lock on the grid file serialises entry reads with any other code that
				// synchronises on the same GridFile.
				return gridSet.getEntryCache(index);
			}
		}
		return null;
	}

	public static int getNewGridPosition(Bundle pExtras) {
		// The key is shared with putNewGridPosition; -1 means absent, which RateActivity treats as
		// having no next grid.
		return pExtras.getInt("newtGridPosition", -1);
	}

	public static void putNewGridPosition(Intent pIntent, int pGridNo) {
		pIntent.putExtra("newtGridPosition", pGridNo);
	}

	/**
	 * Builds the extras that loadGridFromBundle reads back: gridFileID plus gridNumber.
	 */
	public static Bundle createGridArgs(int pGridFile, int pGridNo) {
		Bundle b=GridSelectionActivity.createGridFileArgs(pGridFile);
		b.putInt("gridNumber", pGridNo);
		return b;
	}


	/**
	 * Single-pane screen showing only the clue list for the grid named by the same extras.
	 */
	public static class DetailsActivity extends FragmentActivity {
		private ClueFragment detailsFragment;

		@Override
		protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			try {
				Board grid=loadGridFromBundle(this, getIntent().getExtras());
				if (grid==null){
					finish();
					return;
				}
				AppDialogs.setActivityTitleText(this, getIntent().getStringExtra("title")+" - "+grid.getDescription().getName());
				AppDialogs.applyStatusBarStyle(this);
			} catch (Exception e) {
	            // Only logged: the clue fragment is still added when title setup fails.
	            Log.d("NGHS_CW", "", e);
			}

			// After recreation the fragment manager restores the fragment, and detailsFragment is
			// looked up again.
			if (savedInstanceState == null) {
				// only creates fragment on first run
				detailsFragment = new ClueFragment();
				detailsFragment.setArguments(getIntent().getExtras());

				getSupportFragmentManager()
						.beginTransaction()
						.add(android.R.id.content, detailsFragment)
						.commit();
			} else
				detailsFragment = (ClueFragment) getSupportFragmentManager().findFragmentById(android.R.id.content);
			this.findViewById(android.R.id.content).setBackgroundResource(R.drawable.mainbg);
		}

		@Override
		public boolean onCreateOptionsMenu(Menu menu) {
		    MenuInflater inflater = getMenuInflater();
	    	inflater.inflate(R.menu.common_mnu, menu);
	        return true;
		}

	    @Override
		public boolean onOptionsItemSelected(MenuItem pItem) {
	        // With no fragment, null is passed as the grid file.
	        return AppDialogs.handleMenuItem(this, pItem.getItemId(), null, detailsFragment==null ? null : detailsFragment.getPuzzle().getGridFile());
	    }
	}
}
