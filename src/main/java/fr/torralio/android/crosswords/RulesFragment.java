/*
 * Shows a file's rules text, given as HTML, in a dialog titled with the rules string; newInstance
 * stores the text in the arguments and onCreateView renders it.
 */
package fr.torralio.android.crosswords;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import fr.torralio.android.common.HtmlUtils;

public class RulesFragment extends DialogFragment {
	public static RulesFragment newInstance(String text) {
		Bundle args = new Bundle();
		args.putString("rules", text);
		RulesFragment fragment = new RulesFragment();
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		getDialog().setTitle(R.string.rules);
		View view = inflater.inflate(R.layout.rules_dlg, container, false);
		TextView tv = view.findViewById(R.id.txt);
		FontUtils.applyFontRecursive(getActivity(), view);
		// Fonts are applied to the whole view first, then the text set from the HTML stored by
		// newInstance.
		tv.setText(HtmlUtils.fromHtml(getArguments().getString("rules"), getActivity()));
		return view;
	}
}
