/*
 * Shows a dialog of tips from a string array, one at a time, with an "n / total" counter under
 * each. Tapping the tip text moves to the next tip and wraps to the first after the last. A
 * checkbox stores its own inverse in the "disp_tricks" preference, so checking it saves false.
 */
package fr.torralio.android.crosswords;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import fr.torralio.android.common.HtmlUtils;
import fr.torralio.android.common.MathUtils;

public class TricksFragment extends DialogFragment
{
	public static TricksFragment newInstance()
	{
		return new TricksFragment();
	}

	private TextView tipView;
	private String[] tricks;
	private int trickIndex;
	private int trickCount;

	@Override
	public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState )
	{
		getDialog().setTitle( R.string.tricks );
		tricks     = getResources().getStringArray( R.array.tricks );
		trickCount = tricks.length;
		// The index is advanced before the first display, so the first tip shown is the one after
		// this random pick; with 5 tips and a pick of 4, index 5 wraps to 0 and shows "1 / 5".
		trickIndex = MathUtils.nextRandomBelow( trickCount );

		View view = inflater.inflate( R.layout.tricks_dlg, container, false );
		FontUtils.applyFontRecursive( getActivity(), view );

		CheckBox chk = view.findViewById( R.id.chk );
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences( getActivity() );
		// The box shows the negated preference, which defaults to true, so it starts unchecked.
		chk.setChecked( !prefs.getBoolean( "disp_tricks", true ) );
		chk.setOnCheckedChangeListener( new CompoundButton.OnCheckedChangeListener()
		{
			@Override
			public void onCheckedChanged( CompoundButton buttonView, boolean isChecked )
			{
				prefs.edit().putBoolean( "disp_tricks", !isChecked ).apply();
			}
		} );

		tipView = view.findViewById( R.id.txt );
		tipView.setOnClickListener( new View.OnClickListener()
		{
			@Override
			public void onClick( View view )
			{
				refreshTrick();
			}
		} );

		refreshTrick();
		return view;
	}

	void refreshTrick()
	{
		// Guards calls made before onCreateView has built the view.
		if ( tipView == null ) { return; }
		trickIndex++;
		if ( trickIndex >= trickCount ) { trickIndex = 0; }
		tipView.setText( HtmlUtils.fromHtmlNoContext( tricks[ trickIndex ] + "<br><i>" + ( trickIndex + 1 ) + " / " + trickCount + "</i>" ) );
	}
}
