/*
 * Preference screen loaded from R.xml.prefs, plus static accessors for values in the default
 * shared preferences. On failure each getter returns its default: true for the update and recall
 * notifications, 0 for gender and "" for the player name. CustomizationDialogFragment writes the
 * same keys.
 */
package fr.torralio.android.crosswords;

import android.content.Context;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.util.Log;

/**
 * Application Preferences
 * Activity
 */
public class Settings extends PreferenceActivity
{
    public static boolean isUpdateEnabled(Context context)
    {
        try
            { return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("gfEnUpN", true); }
        catch (Exception e)
            { return true; }
    }

    public static boolean isRecallEnabled(Context context)
    {
        try
            { return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("gfEnRcN", true); }
        catch (Exception e)
            { return true; }
    }

    /**
     * Uses the same gender codes that the customization dialog writes; 0 is also returned when
     * nothing is stored.
     */
    public static int getGfGender(Context context)
    {
        try
            { return PreferenceManager.getDefaultSharedPreferences(context).getInt("gfGender", 0); }
        catch (Exception e)
            { return 0; }
    }

    public static String getPlayerName(Context context)
    {
        try
            { return PreferenceManager.getDefaultSharedPreferences(context).getString("gfName", ""); }
        catch (Exception e)
            { return ""; }
    }

    @SuppressWarnings("deprecation")
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.prefs);

        final CheckBoxPreference nativeKb = (CheckBoxPreference) findPreference("use_native_kb");
        // These keyboard preferences apply only while the native keyboard is not used.
        final Preference[] kbPrefs = { findPreference("kb_feedback"), findPreference("kb_layout"), findPreference("kb_size") };

        Preference.OnPreferenceClickListener onMyPreferenceClickListener = new Preference.OnPreferenceClickListener()
        {
            @Override
            public boolean onPreferenceClick(Preference preference)
            {
                // Enables the three keyboard preferences exactly when the native keyboard box is
                // unchecked.
                for (Preference pref : kbPrefs)
                    { pref.setEnabled(!nativeKb.isChecked()); }

                return true;
            }
        };
        nativeKb.setOnPreferenceClickListener(onMyPreferenceClickListener);
        // Runs once at creation, so the enabled state matches the stored value before any click.
        onMyPreferenceClickListener.onPreferenceClick(nativeKb);

        findPreference("gdpr_choices").setOnPreferenceClickListener
            ( new Preference.OnPreferenceClickListener()
              {
                  @Override
                  public boolean onPreferenceClick(Preference preference)
                  {
                      return true;
                  } });
    }

    public static void setPlayerName(Context context, String playerName)
    {
        // apply writes in the background; a failure here is only logged.
        try
            { PreferenceManager.getDefaultSharedPreferences(context).edit().putString("gfName", playerName).apply(); }
        catch(Exception e)
            { Log.d("CW_APP", "sn", e); }

    }

}
