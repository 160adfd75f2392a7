/*
 * Hosts one grid for play: loads the Board from the fragment arguments and wires the grid view,
 * the definition line, the keyboard toggle and an optional banner ad. Play time is counted from
 * startTime, set on resume, and added to the board on pause or when the board reports completion,
 * at which point the rating screen opens. Cell edits and pauses request saves, which a background
 * SaveThread carries out, scoring the grid once it is solved. The board listener is a weak wrapper
 * set on resume and cleared on pause, so board events only reach the timer while the fragment is
 * in the foreground.
 */
package fr.torralio.android.crosswords;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Layout;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import app.grid.Board;
import app.grid.GridDescription;
import app.grid.GridFile;
import fr.torralio.android.common.DualPaneActivity;
import fr.torralio.android.common.MathUtils;
import fr.torralio.android.common.ToggleImageButton;
import fr.torralio.android.crosswords.ads.BannerAd;
import fr.torralio.android.crosswords.cache.GridCacheProvider;
import fr.torralio.android.crosswords.cache.ProductStore;
import fr.torralio.android.crosswords.gridtype.GridType;
import fr.torralio.android.crosswords.gridtype.GridTypes;
import fr.torralio.android.crosswords.games2.ScoreTracker;
import fr.torralio.android.crosswords.games.ScoreProvider;
import fr.torralio.android.crosswords.view.GridView;

import java.lang.ref.WeakReference;
import java.util.concurrent.Semaphore;

public class PuzzleFragment extends Fragment {
	private TextView definitionView;
	private GridView gridView;
	private ToggleImageButton defsToggle;
	private GridType gridType;
	// timer
	private long startTime;
	// store
	private SaveThread saveThread;
	// ads
	private BannerAd adView = null;
	/**
	 * True while the grid is complete, so the same stretch of time is never added twice.
	 */
	private boolean timerPaused = false;
	/**
	 * Holds the fragment weakly so a board outliving it cannot keep it alive; onChange may arrive
	 * on any thread, so timer work is posted to the UI thread.
	 */
	private static class WeakGridListener implements Board.Listener {
		private WeakReference<PuzzleFragment> ownerRef;
		public WeakGridListener(PuzzleFragment owner) {
			super();
			this.ownerRef = new WeakReference<PuzzleFragment>(owner);
		}
		@Override
		public void onChange(Board grid, final boolean complete) {
			final PuzzleFragment owner = ownerRef.get();
			if(owner!=null) {
				Activity activity = owner.getActivity();
				if(activity!=null) {
					activity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							owner.updateTimer(complete);
						}
					});
				}
			}
		}
	}
	/**
	 * Acts only when the completion state changes. Becoming incomplete restarts the clock;
	 * becoming complete adds the time since startTime, e.g. started at 10,000 and now 70,000 adds
	 * 60,000, then pauses the timer and opens the rating screen.
	 */
	private void updateTimer(boolean isComplete) {
		try {
			if(isComplete==timerPaused) {
				return;
			}
			if(!isComplete) {
				startTime = System.currentTimeMillis();
				timerPaused = false;
				return;
			}
			Board grid = getGrid();
			grid.addTime((int)(System.currentTimeMillis() - startTime));
			timerPaused = true;
			openRate(grid.getDescription());
		}
		catch(Exception e) {
			Log.d("CW_LOG", "", e);
		}
	}
	private boolean toggleKeyboard() {
		try {
			InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
			// SHOW_FORCED toggles the soft keyboard for the grid view's window; the returned
			// isActive result is what the caller turns into the toggle button state.
			imm.toggleSoftInputFromWindow(gridView.getWindowToken(), InputMethodManager.SHOW_FORCED, 0);
			return imm.isActive();
		}
		catch (Throwable e) {
			Log.w("CW_LOG", "", e);
			Toast.makeText(getActivity(), e.getMessage(), Toast.LENGTH_LONG).show();
		}
		return false;
	}

	/**
	 * wakeup starts with no permits and each requestSave adds one. The loop takes one permit and
	 * drains the rest, so any number of requests made during a save lead to just one more save;
	 * five requests during a save yield one further pass.
	 */
	private class SaveThread extends Thread {
		private Semaphore wakeup = new Semaphore(0);
		private volatile boolean running = true;
		public void requestSave() {
			try { wakeup.release(); } catch(Throwable e) { Log.d("CW_LOG", "", e); }
		}
		public void stopThread() {
			// Interrupting unblocks a waiting acquire, whose InterruptedException ends run.
			try { running = false; interrupt(); } catch(Throwable e) { Log.d("CW_LOG", "", e); }
		}

		@Override
		public void run() {
			try {
				while(running) {
					wakeup.acquire();
					wakeup.drainPermits();
					// save and refresh score
					try {
						Board grid = getGrid();
						if(grid==null) {
							// Without a grid this pass is skipped and the thread waits for the
							// next request.
							continue;
						}
						GridFile puzzles = grid.getGridFile();
						// Holds the grid file's monitor during the save, excluding any other code
						// that synchronizes on the same GridFile.
						synchronized (puzzles) {
							grid.saveProgress();
						}
						if(grid.getDescription().isSolved()) {
							ScoreTracker scoreTracker = ScoreProvider.getScoreTracker();
							boolean requestPersist = scoreTracker.checkWinAchievement(puzzles);
							// The |= operator does not short-circuit, so scoreGame runs even when
							// the achievement check already returned true; state is persisted if
							// either call reports a change.
							requestPersist |= scoreTracker.scoreGame(puzzles, grid.getDescription());
							if(requestPersist) {
								scoreTracker.saveState(getActivity());
							}
						}
					}
					catch (Throwable e) {
						Log.d("CW_LOG", "sv", e);
					}
				}
			}
			catch (InterruptedException e) {
			}
		}
	}

	/*
	 * Content
	 */
	public void updateCell(int line, int col) {
		// Does nothing before the view exists; the grid type hook runs before the view handles the
		// input, and a save is queued after both.
		if(gridView!=null) {
			gridType.onGridEvent(this, line, col);
			gridView.handleInput(line, col);
			requestSave();
		}
	}

	@Override
	public void onDestroy() {
		if(adView!=null) {
			// The ad and the save thread are released here, and both fields are nulled so later
			// calls see them as absent.
			adView.destroy();
		}
		adView = null;
		try {
			if(saveThread!=null) {
				saveThread.stopThread();
			}
		}
		catch (Exception e) {
			Log.d("CW_LOG", "", e);
		}
		saveThread = null;
		super.onDestroy();
	}
	@Override
	public void onPause() {
		if(adView!=null) {
			adView.pause();
		}
		try {
			Board grid = getGrid();
			// Time is added only while the timer runs, and before requestSave so the saved
			// progress includes this session; the listener is cleared afterwards so no completion
			// events arrive while paused.
			if(!timerPaused) {
				grid.addTime((int)(System.currentTimeMillis() - startTime));
			}
			requestSave();
			grid.setListener(null);
		}
		catch (Exception e) {
			Log.d("CW_LOG", "", e);
		}
		try {
			InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(gridView.getWindowToken(), 0);
		}
		catch (Exception e) {
			Log.d("CW_LOG", "", e);
		}
		super.onPause();
	}


	@Override
	public void onResume() {
		super.onResume();
		Board grid = getGrid();
		if(grid!=null) {
			// The listener is reattached on every resume, and startTime resets so time spent
			// paused is not counted.
			grid.setListener(new WeakGridListener(this));
		}
		startTime = System.currentTimeMillis();
		if(adView!=null) {
			adView.resume();
		}
	}
	public void requestSave() {
		// The thread is created on the first request and kept until onDestroy; priority 7 is above
		// Thread.NORM_PRIORITY, which is 5.
		if(saveThread==null) {
			saveThread = new SaveThread();
			saveThread.setPriority(7);
			saveThread.start();
		}
		saveThread.requestSave();
	}

	public TextView getDefinitionView() {
		return definitionView;
	}
	public DualPaneActivity getHostActivity() {
		Activity activity = getActivity();
		// Returns null when the host activity is not a DualPaneActivity.
		return (activity instanceof DualPaneActivity) ? (DualPaneActivity) activity : null;
	}
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		// Only applies before API level 8 (Froyo).
		if(Build.VERSION.SDK_INT<Build.VERSION_CODES.FROYO) {
			if(gridView!=null) {
				gridView.resetZoomLimit();
			}
		}
	}
	public final Board getGrid() {
		return (gridView==null) ? null : gridView.getGrid();
	}
	public final GridView getGridView() {
		return gridView;
	}
	public ToggleImageButton getDefsToggle() {
		return defsToggle;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		final Context context = getActivity();
		final View layout = inflater.inflate(R.layout.puzzle_edit, container, false);
		Board grid = null;
		try {
			grid = GridActivity.loadGridFromBundle(context, getArguments());
			if(grid==null) {
				return null;
			}
			gridType = GridTypes.getByCode(grid.getGridType());
			// Starting paused for an already solved grid means it gains no time and the first
			// complete event does not reopen the rating screen, since updateTimer returns when the
			// state is unchanged.
			timerPaused = grid.checkSolved();
			// def
			definitionView = layout.findViewById(R.id.def);
			FontUtils.applyFont(definitionView);
			// definition tooltip
			definitionView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					TextView tv = (TextView)v;
					CharSequence defText = tv.getText();
					boolean ellipsized = false;
					// The full definition opens in a dialog only when some line of it was cut off
					// with an ellipsis; empty text does nothing.
					if(defText!=null && defText.length()>0) {
						Layout layout = tv.getLayout();
						if(layout!=null) {
							final int lines = layout.getLineCount();
							for(int i=0; i<lines; i++) {
								if(layout.getEllipsisCount(i)>0) {
									ellipsized = true;
									break;
								}
							}
						}
						else {
							// no layout yet: show the full text anyway
							ellipsized = true;
						}
						if(ellipsized) {
							new AlertDialog.Builder(getActivity()).setMessage(FontUtils.createFontSpan(getActivity(), defText)).create().show();
						}
					}
				}
			});
			// views
			SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getActivity());
			// grid
			gridView = layout.findViewById(R.id.puzzle);
			grid.loadCells(grid.getCells());
			gridView.setGrid(grid);
			// Dependency highlighting is on unless the ndoku_sel preference holds something other
			// than "dep".
			gridView.setNDokuSelectionDependenciesHighlighted("dep".equals(pref.getString("ndoku_sel", "dep")));
			// keyboard toggle
			final boolean nativeKB = pref.getBoolean("use_native_kb", false);
			final boolean vKBVis = pref.getBoolean("vKBVis", true);
			final ToggleImageButton toggleKB = layout.findViewById(R.id.toggle_keyb);
			final View vKeyboard = getActivity().findViewById(R.id.kb);
			// When the activity has no on-screen keyboard view, the toggle is hidden and neither
			// keyboard mode is set up.
			if(vKeyboard==null) {
				toggleKB.setVisibility(View.GONE);
			}
			else if(nativeKB) {
				// Native mode asks the window to show the soft input and resize for it, and hides
				// the built-in keyboard view.
				getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
				vKeyboard.setVisibility(View.GONE);
				toggleKB.setChecked(false);
				toggleKB.setOnCheckedChangeListener(new ToggleImageButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(ToggleImageButton v, boolean isChecked) {
						// The toggle's state is set to the opposite of isActive without firing
						// this listener again.
						v.setCheckedNoNotify(!toggleKeyboard());
					}
				});
			}
			else {
				toggleKB.setChecked(vKBVis);
				ToggleImageButton.OnCheckedChangeListener l = new ToggleImageButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(ToggleImageButton v, boolean isChecked) {
						View keyboard = getActivity().findViewById(R.id.kb);
						if(keyboard!=null) {
							keyboard.setVisibility(isChecked ? View.VISIBLE : View.GONE);
							PreferenceManager.getDefaultSharedPreferences(getActivity())
								.edit().putBoolean("vKBVis", isChecked).commit();
						}
					}
				};
				toggleKB.setOnCheckedChangeListener(l);
				// Invoking the listener once applies the saved visibility to the keyboard view and
				// writes the preference back.
				l.onCheckedChanged(toggleKB, toggleKB.isChecked());
			}
			toggleKB.setBitmap(R.drawable.kb);
			defsToggle = layout.findViewById(R.id.toggle_defs);
			// definitions
			gridType.applyPreferences(this, pref);
		}
		catch(Throwable e) {
			Log.d("CW_LOG", "", e);
			Toast.makeText(getActivity(), e.getMessage(), Toast.LENGTH_LONG).show();
			return null;
		}
		try {
			ViewGroup adHolder = layout.findViewById(R.id.ad_holder);
			ProductStore wordListCache = GridCacheProvider.getWordListCache(getActivity());
			// The banner is hidden on small screens, when the file's ad type is not 1, or when the
			// product store reports no ads.
			if(Application.isSmallScreen || grid.getGridFile().getAdType()!=1 || wordListCache.isNoAds()) {
				adHolder.setVisibility(View.GONE);
			}
			else {
				// Permanent refresh on large screens or grids at most 9 high; a grid of height 10
				// on a normal screen gets intermittent refresh.
				adView = BannerAd.create(getActivity(), adHolder, (Application.isLargeScreen || grid.getHeight()<=9)
					? BannerAd.RefreshMode.PERMANENT
					: BannerAd.RefreshMode.INTERMITTENT
					, grid.getGridFile().getAdBannerId()
				);
				// The first ad load is delayed by a random amount between 3500 and 10000.
				adView.scheduleLoad(MathUtils.nextRandomInRange(3500, 10000));
			}
		}
		catch (Throwable e) {
			Log.d("CW_LOG", "", e);
		}
		return layout;
	}
	public final boolean dispatchKey(int keyCode, KeyEvent event) {
		// Returns false when there is no grid view, so the key event is not consumed.
		return (gridView!=null) ? gridView.onKeyDown(keyCode, event) : false;
	}
	public void openRate(GridDescription description) {
		Activity activity = getActivity();
		Intent i = new Intent();
		i.setClass(activity, RateActivity.class);
		i.putExtras(getArguments());
		i.putExtra("solved", description.isSolved());
		// grid id
		i.putExtra("gridID", description.getId());
		i.putExtra("defaultEval", (int)description.getEvaluation());
		i.putExtra("defaultLevel", (int)description.getLevel());
		i.putExtra("elapsedTime", description.getElapsedTime());
		// Started from the activity with request code 1, so the result goes to the activity and
		// not to this fragment.
		activity.startActivityForResult(i, 1);
	}
}
