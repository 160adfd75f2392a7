/*
 * Lists the grids of one grid file: each row shows name, size, elapsed time, a progress bar and
 * level and evaluation tiles, and a rules row is put on top when the file has a description.
 * Tapping a row starts GridActivity with request code 2 and passes along the list position of the
 * next unsolved grid; when the activity returns such a position, onActivityResult opens that grid
 * in turn. The first visible position is written to default shared preferences under a key per
 * grid file on pause and restored when the view is created. The adapter reads the fragment's
 * puzzles field directly, so it always shows the file currently loaded.
 */
package fr.torralio.android.crosswords;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import app.grid.GridDescription;
import app.grid.GridFile;
import fr.torralio.android.common.ProgressBarBitmap;
import fr.torralio.android.common.StringUtils;
import fr.torralio.android.common.TiledBitmap;

public class GridListFragment extends Fragment {
	GridFile puzzles;
	private ListView listView;
	private GridAdapter adapter;
	private View rulesHeader = null;

	/**
	 * Positions it receives are adapter positions, which exclude the rules header the ListView may
	 * add.
	 */
	private static class GridAdapter extends BaseAdapter {
		private GridListFragment fragment;
		public GridAdapter(GridListFragment fragment) {
			super();
			this.fragment = fragment;
		}
		public void bindView(int position, View view) {
			GridDescription grid = getItem(position);
			// A null descriptor leaves the row showing whatever a recycled view held before.
			if (grid == null) return;
			Context context = fragment.getActivity();
			// These are shared AppResources instances, so the fill color set below carries over to
			// the next row rendered; it is therefore set on every bind before rendering.
			TiledBitmap evalStyle = AppResources.getEvalStyle(context);
			TiledBitmap levelStyle = AppResources.getLevelStyle(context);
			ProgressBarBitmap progressStyle = AppResources.getProgressStyle(context);
			// name
			TextView nameView = view.findViewById(R.id.name);
			TextView detailsView = view.findViewById(R.id.details1);
			ImageView levelView = view.findViewById(R.id.level);
			ImageView evalView = view.findViewById(R.id.eval);
			ImageView progressView = view.findViewById(R.id.progress);
			// grid name
			nameView.setText(grid.getName());
			// dims
			detailsView.setText(
				grid.getRows() + "x" + grid.getColumns() + " - " + StringUtils.formatDuration(grid.getElapsedTime(), context.getString(R.string.days_format))
			);
			{
				int percent;
				// A solved grid always shows a full green bar, whatever percent it has stored.
				if(grid.isSolved()) {
					progressStyle.setFillColor(0xFF008B00);
					percent = 100;
				}
				else {
					progressStyle.setFillColor(Color.WHITE);
					percent = grid.getPercent();
				}
				// render progress
				progressView.setImageBitmap(progressStyle.renderProgress(percent));
				// render level
				levelView.setImageBitmap(levelStyle.getTile(grid.getLevel()));
				// render eval
				evalView.setImageBitmap(evalStyle.getTile(grid.getEvaluation()));
			}
		}
		// Methods from ListAdapter
		@Override
		public int getCount() {
			// No file loaded gives an empty list instead of an exception.
			return fragment.puzzles==null ? 0 : fragment.puzzles.getEntryCount();
		}
		@Override
		public long getItemId(int position) {
			// Ids come from the grid descriptors, which is what lets hasStableIds return true.
			return fragment.puzzles.getDescriptor(position).getId();
		}
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = null;
			Context context = fragment.getActivity();
			// Fonts are applied only to freshly inflated rows; recycled rows keep the fonts they
			// already had.
			if(convertView==null) {
				LayoutInflater vi = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				view = vi.inflate(R.layout.grid_list_row, parent, false);
				// font
				FontUtils.applyFontRecursive(context, view);
			}
			else {
				view = convertView;
			}
			bindView(position, view);
			return(view);
		}
		@Override
		public boolean isEmpty() {
			return fragment.puzzles.getEntryCount()==0;
		}
		// Methods from ListAdapter (end)
		// Methods from Adapter
		@Override
		public GridDescription getItem(int position) {
			return fragment.puzzles.getDescriptor(position);
		}
		// Methods from Adapter (end)
		@Override
		public boolean areAllItemsEnabled() {
			return true;
		}
		@Override
		public int getItemViewType(int position) {
			// A single row type means any recycled view can be rebound to any position.
			return 0;
		}
		@Override
		public int getViewTypeCount() {
			return 1;
		}
		@Override
		public boolean hasStableIds() {
			return true;
		}
		@Override
		public boolean isEnabled(int position) {
			return true;
		}
	}

	/**
	 * position is a ListView position, so it counts the rules header when present; with a header,
	 * position 0 is the rules row.
	 */
	private void openGrid(int position) {
		// Scanning for the next unsolved grid starts at the list position just after the tapped
		// one.
		int start = position+1;
		if(rulesHeader!=null) {
			if(position==0) {
				showRules();
				return;
			}
		}
		// Converts to an adapter index, e.g. list position 3 becomes grid index 2 when there is a
		// header.
		position -= (rulesHeader!=null) ? 1:0;
		Intent i = new Intent();
		i.setClass(getActivity(), GridActivity.class);
		// The fragment arguments, holding the grid file id and title, are forwarded so
		// GridActivity can load the same file.
		i.putExtras(getArguments());
		i.putExtras(GridActivity.createGridArgs(getGridId(), position));
		final int count = listView.getCount();
		// The stored position stays a list position, header included, because it comes back
		// through onActivityResult into openGrid; with a header, tapping 3 and finding grid index
		// 3 unsolved stores 4, which openGrid turns back into index 3.
		for(int nextGrid = start; nextGrid<count; nextGrid++) {
			if(!adapter.getItem(nextGrid - ((rulesHeader!=null) ? 1:0)).isSolved()) {
				GridActivity.putNewGridPosition(i, nextGrid);
				break;
			}
		}
		// Request code 2 is the one onActivityResult checks for.
		startActivityForResult(i, 2);
	}
	private View createRulesHeader() {
		Context context = getActivity();
		LayoutInflater vi = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Inflated without a parent since the ListView adopts it as a header afterwards.
		View view = vi.inflate(R.layout.rules_list_row, null);
		((ImageView)view.findViewById(R.id.icon)).setImageBitmap(AppResources.loadIcon(context, 6));
		// font
		FontUtils.applyFontRecursive(context, view);
		return view;
	}

	private String getPositionKey() {
		// Keyed by grid file id so each file remembers its own scroll position.
		return "gffrag_top_pos_" + puzzles.getGridId();
	}
	private void refreshAdapter() {
		try {
			adapter.notifyDataSetChanged();
		}
		catch (Exception e) {
			// Any failure while notifying is logged at debug level and otherwise ignored.
			Log.d("CW_LOG", "", e);
		}
	}
	@Override
	public void onResume() {
		super.onResume();
		// Redraws the rows on return so progress made in GridActivity shows up.
		refreshAdapter();
	}
	@Override
	public void onPause() {
		super.onPause();
		try {
			SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getActivity());
			// If no file was loaded, getPositionKey throws on the null puzzles and the catch below
			// drops the save.
			pref.edit().putInt(getPositionKey(), listView.getFirstVisiblePosition()).commit();
		}
		catch (Exception e) {}
	}
	@Override
	public void onDestroy() {
		super.onDestroy();
	}
	private void showRules() {
		AppDialogs.showFragmentDialog(getActivity(), RulesFragment.newInstance(puzzles.getFileDescription()));
	}
	public final GridFile getPuzzles() {
		return puzzles;
	}
	public final int getGridId() {
		// Returns 0 while no file is loaded.
		return puzzles==null ? 0 : puzzles.getGridId();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.grid_list, container, false);
		listView = view.findViewById(android.R.id.list);
		listView.setBackgroundColor(Color.TRANSPARENT);
		listView.setCacheColorHint(Color.TRANSPARENT);
		// The file is loaded before the header and adapter are set up, since both read it; without
		// a file no view is returned.
		puzzles = GridSelectionActivity.loadGridFileFromBundle(getActivity(), getArguments());
		if(puzzles==null) {
			return null;
		}
		// rulesHeader outlives a destroyed view, so a header from an earlier view creation is
		// cleared first and at most one is added.
		if(rulesHeader!=null) {
			listView.removeHeaderView(rulesHeader);
			rulesHeader = null;
		}
		if(!StringUtils.isEmpty(puzzles.getFileDescription())) {
			rulesHeader = createRulesHeader();
			// Added before setAdapter, which older Android versions require for header views.
			listView.addHeaderView(rulesHeader);
		}
		listView.setAdapter(adapter = new GridAdapter(this));
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				openGrid(position);
			}
		});
		try {
			SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getActivity());
			int pos = pref.getInt(getPositionKey(), 0);
			// Position 0 is already the top, so no scroll is needed.
			if(pos>0) {
				listView.setSelectionFromTop(pos, 0);
			}
		}
		catch (Exception e) {}
		return view;
	}
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// data is null when GridActivity finishes without setting a result intent.
		if(requestCode==2 && data!=null) {
			try {
				int newGridPosition = GridActivity.getNewGridPosition(data.getExtras());
				// Negative values mean no next grid was recorded.
				if(newGridPosition>-1) {
					// Rows are redrawn with the returned progress before the next grid opens.
					refreshAdapter();
					openGrid(newGridPosition);
				}
			}
			catch (Throwable e) {
				Log.w("CW_LOG", "or", e);
			}
		}
	}
	/**
	 * The arguments come from createGridFileArgs plus the title; onCreateView reads them back and
	 * openGrid forwards them to GridActivity.
	 */
	public static GridListFragment newInstance(int id, String name) {
		GridListFragment fragment = new GridListFragment();
		Bundle args = GridSelectionActivity.createGridFileArgs(id);
		args.putString("title", name);
		fragment.setArguments(args);
		return fragment;
	}
}
