/*
 * Shows the clue list of a puzzle. onCreateView loads the Board from the fragment's arguments,
 * looks up its grid type by code, and puts the HTML that type builds into the defs text view. Any
 * failure gives no view and a long toast with the exception message.
 */
package fr.torralio.android.crosswords;

import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import app.grid.Board;
import fr.torralio.android.crosswords.gridtype.GridType;
import fr.torralio.android.crosswords.gridtype.GridTypes;

public class ClueFragment extends Fragment
{
    private Board puzzle;

	@Override
	public void onDestroy()
	{
		super.onDestroy();
	}

	@Override
	public void onPause()
	{
		super.onPause();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
	    try
	    {
            puzzle = GridActivity.loadGridFromBundle(getActivity(), getArguments());
            // A null board means there is nothing to show. Returning null leaves the fragment
            // without a view.
            if (puzzle == null)
                { return null; }

            View v = inflater.inflate(R.layout.clues, container, false);

            GridType gridType = GridTypes.getByCode(puzzle.getGridType());
            TextView defsView = v.findViewById(R.id.defs);
            defsView.setText(Html.fromHtml(gridType.getClues(getActivity(), puzzle)));

            return v;
	    }
	    catch (Exception e)
        {
            Log.d("CW_APP", "", e);
            Toast.makeText(getActivity(), e.getMessage(), Toast.LENGTH_LONG).show();
        }

        return null;
	}

    /**
     * Null until onCreateView has loaded a board.
     */
    public final Board getPuzzle()   { return this.puzzle; }

}
