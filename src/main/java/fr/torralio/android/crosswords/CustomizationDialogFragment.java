/*
 * Dialog where the user chooses which content filters stay visible, whether update and recall
 * notifications are on, and a gender option. The state lives in the default shared preferences,
 * under the same keys that Settings reads. Hidden filter ids are stored as one ';'-joined string,
 * which getHiddenFilters splits back into an array. On OK the choices are saved and push
 * registration is run again. The list fragment given through setListener is asked to refresh only
 * when the hidden filter string changed.
 */
package fr.torralio.android.crosswords;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.RadioButton;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import fr.torralio.android.common.ArrayUtils;
import fr.torralio.android.crosswords.notifications.PushNotifierProvider;

public class CustomizationDialogFragment
    extends DialogFragment
{
    /**
     * Set through setListener. While it is null, a filter change is still saved but no refresh is
     * started.
     */
    private CrosswordListFragment listener = null;

    /**
     * Returns the stored hidden filter ids. A missing or empty value, or any failure while
     * reading, gives an empty array. Example: "en;de" gives ["en", "de"].
     */
    public static String[] getHiddenFilters(Context ctx)
    {
        try
        {
            String str = PreferenceManager.getDefaultSharedPreferences(ctx).getString("gfFilterHiddenLg", null);
            if ((str == null) || (str.length() == 0))
                { return new String[] { }; }
            else
                { return str.split(";"); }
        }
        catch (Exception e)
            { return new String[] { }; }
    }

    public static CustomizationDialogFragment newInstance()
    {
        return new CustomizationDialogFragment();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        final FragmentActivity c = getActivity();
        // Before Honeycomb, the activity is wrapped in the platform dialog theme, so the inflated
        // view and the checkboxes get dialog styling.
        Context dialogContext = (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.HONEYCOMB) ?
                new ContextThemeWrapper(c, android.R.style.Theme_Dialog) :
                c;

        View dialogView = View.inflate(dialogContext, R.layout.customization_dlg, null);

        final LinearLayout llFilters = dialogView.findViewById(R.id.filters);
        String[] hFilters = getHiddenFilters(getActivity());
        // filNames and filIDs are parallel arrays, and filNames needs at least as many entries as
        // filIDs.
        String[] filNames = getResources().getStringArray(R.array.filters_name);
        final String[] filIDs   = getResources().getStringArray(R.array.filters_id);
        final CheckBox[] filters = new CheckBox[filIDs.length];
        for (int i=0 ; i<filIDs.length ; ++i)
        {
            String fId = filIDs[i];
            filters[i] = new CheckBox(dialogContext);
            filters[i].setText(filNames[i]);
            // A box is checked when its id is not hidden, so with nothing stored every filter
            // starts checked.
            filters[i].setChecked(!ArrayUtils.contains(hFilters, fId));
            llFilters.addView(filters[i], LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        }

        final CheckBox chkUpd = dialogView.findViewById(R.id.chk_update);
        chkUpd.setChecked(Settings.isUpdateEnabled(c));

        final CheckBox chkRcl = dialogView.findViewById(R.id.chk_recall);
        chkRcl.setChecked(Settings.isRecallEnabled(c));

        final RadioButton chkFem = dialogView.findViewById(R.id.chk_female);
        final RadioButton chkMal = dialogView.findViewById(R.id.chk_male);
        // gender: 0 none, 1 female, 2 male
        int gender = Settings.getGfGender(c);
        // A gender of 0 leaves both radio buttons unchecked.
        if (gender == 1)
        	{ chkFem.setChecked(true); }
        else
        if (gender == 2)
        	{ chkMal.setChecked(true); }

        final AlertDialog.Builder builder = new AlertDialog.Builder(dialogContext);
        builder.setTitle(R.string.customization_title);
        builder.setView(dialogView);
        // One listener serves both OK and Cancel, and only OK saves. This local variable shadows
        // the field, so the field is reached below through CustomizationDialogFragment.this.
        final DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getActivity());
                    boolean refresh = false;

                    if (which == DialogInterface.BUTTON_POSITIVE)
                    {
                        try
                        {
                            int gender = 0;
                            if (chkFem.isChecked())
                            	{ gender = 1; }
                            else
                            if (chkMal.isChecked())
                            	{ gender = 2; }

                        	// Rebuilds the hidden list from the unchecked boxes, in array order.
                        	// Example: ids fr, en, de with only fr checked give "en;de".
                        	StringBuilder hiddenLangs = new StringBuilder();
                        	for (int i=0 ; i<filters.length ; ++i)
                        	{
                        		if (!filters[i].isChecked())
                    			{
                    				if (hiddenLangs.length() > 0)
                    					{ hiddenLangs.append(';'); }

                    				hiddenLangs.append(filIDs[i]);
                    			}
                        	}
                        	String strHiddenLangs = hiddenLangs.toString();
                        	// A refresh is needed only if the new string differs from the stored
                        	// one, with a missing value read as "". It is computed before saving,
                        	// so a failure caught by the inner catch leaves it set.
                        	refresh = !sp.getString("gfFilterHiddenLg", "").equals(strHiddenLangs);

                            try
                            {
                                sp.edit().putBoolean("gfEnUpN", chkUpd.isChecked())
	                                	 .putBoolean("gfEnRcN", chkRcl.isChecked())
	                                	 .putInt("gfGender", gender)
	                                	 .putString("gfFilterHiddenLg", strHiddenLangs)
	                                     .apply();

                                // Runs push registration again with the activity once the new
                                // values are written.
                                PushNotifierProvider.getInstance().register(getActivity(), true);
                            }
                            catch (Exception err)
                            {
                                // saving failed: the dialog is closed anyway
                            }
                        }
                        catch (Exception err)
                        {
                            // A failure outside the save step cancels the refresh.
                            refresh = false;
                        }
                    }

                    // Written on both buttons, so the flag is false after either answer.
                    sp.edit().putBoolean("gfCustomrAsk", false).apply();
                    dialog.dismiss();

                    // refresh stays false on Cancel, so only a changed filter set confirmed with
                    // OK triggers startRefresh.
                    if ((CustomizationDialogFragment.this.listener != null) && refresh)
                    	{ CustomizationDialogFragment.this.listener.startRefresh(false); }
                }
            };

        builder.setPositiveButton(android.R.string.ok, listener);
        builder.setNegativeButton(android.R.string.cancel, listener);

        return builder.create();
    }

    public CustomizationDialogFragment setListener(CrosswordListFragment listener)
    {
        this.listener = listener;
        return this;
    }

}
