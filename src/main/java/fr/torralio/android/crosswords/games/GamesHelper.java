/*
 * Adapts the base GameHelper to the app's GameClient interface, and wraps most calls in a
 * try/catch that logs the exception at debug level and returns normally. initialize reads two
 * stored flags to decide whether to connect on start, then registers an adapter that saves the
 * player's display name and forwards sign-in results to the listener. onStop writes those flags
 * back, so the next initialize reuses the last state. Leaderboard, achievement and score calls are
 * passed to a GamesSubmitter together with the current API client.
 */
package fr.torralio.android.crosswords.games;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.google.example.games.basegameutils.GameHelper;

import fr.torralio.android.crosswords.Settings;
import fr.torralio.android.crosswords.games2.GameClient;

/**
 * Helper for GoogleGamesServices handshake and communication
 */
public class GamesHelper extends GameHelper implements GameClient {

	private final Listener listener;
    /**
     * Holds the per-process score and achievement state.
     */
    private GamesSubmitter reporter = new GamesSubmitter();

	public GamesHelper(Activity activity, Listener listener) {
		super(activity, 1);
		this.listener = listener;
	}

	/**
	 * If getCurrentPlayer() returns null or anything throws, the stored name is left as it was and
	 * the exception is ignored without logging.
	 */
	private void saveDisplayName(Activity act){
		try {
			Settings.setPlayerName(act, getCurrentPlayer().getDisplayName());
		} catch(Exception ignore) {
		}
	}

    @Override
    public void showAchievements(Activity activity){
        try {
            reporter.showAchievements(activity, getApiClient());
        } catch (Exception e){
            Log.d("NGHS","",e);
        }
	}

    @Override
    public void onStart(Activity act) {
        try {
            super.onStart(act);
        } catch (Exception e){
            Log.d("NGHS","",e);
        }
    }

    @Override
    public void initialize(final Activity activity) {
        try {
            SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(activity);
            // gms_al defaults to true, and a true gms_wc forces it on: for example, gms_al false
            // with gms_wc true still gives connect-on-start true.
            boolean gms_wc = settings.getBoolean("gms_wc", false), gms_al = settings.getBoolean("gms_al", true) || gms_wc;
            setConnectOnStart(gms_al);
            enableDebugLog(false);
            // No adapter is built when listener is null, so sign-in results then reach nobody in
            // this class.
            setup(listener == null ? null : new GameHelperListener() {
                @Override
                public void onSignInSucceeded() {
					// The name is stored before the listener runs, so the listener can already
					// read it.
					saveDisplayName(activity);
                    // The second argument tells the listener whether the attempt came from
                    // signIn() rather than from connect-on-start.
                    listener.onSignInFinished(true, GamesHelper.this.isUserInitiatedSignIn());
                }

                @Override
                public void onSignInFailed() {
                    listener.onSignInFinished(false, GamesHelper.this.isUserInitiatedSignIn());
                }
            });
        } catch (Exception e){
            Log.d("NGHS","",e);
        }
    }

	@Override
	public void showLeaderboards(Activity activity) {
		try {
			reporter.showLeaderboards(activity, getApiClient());
		} catch (Exception e){
			Log.d("NGHS","",e);
		}
	}

    @Override
    public boolean isConnected() {
        try {
            // Returns false, rather than throwing, when the API client is not available.
            return getApiClient().isConnected();
        } catch (Exception e){
            Log.d("NGHS","",e);
            return false;
        }
    }

    @Override
    public boolean isSignInAvailable() {
        // Always true, whatever the connection state.
        return true;
    }

    @Override
    public void onActivityResult(int request, int response, Intent data) {
        try {
            super.onActivityResult(request, response, data);
        } catch (Exception e){
            Log.d("NGHS","",e);
        }
    }

    @Override
    public void onStop(final Activity activity) {
        try {
            final SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(activity);
            // These are the values that initialize reads back. They are written before
            // super.onStop(activity) runs. apply() stores them asynchronously.
            settings.edit().putBoolean("gms_al", getConnectOnStart()).putBoolean("gms_wc", getApiClient().isConnected()).apply();
            super.onStop(activity);

        } catch (Exception e){
            Log.d("NGHS","",e);
        }
    }

    @Override
    public void submitScore() {
        try {
            // The submitter sends the score only if it changed and each unlocked achievement at
            // most once per process.
            reporter.submitScore(getApiClient());
        } catch (Exception e){
            Log.d("NGHS","",e);
        }
    }

    @Override
    public void signOut() {
        try {
            super.signOut();
            // onSignedOut is called only if super.signOut() did not throw.
            if(listener != null)
                listener.onSignedOut();
        } catch (Exception e){
            Log.d("NGHS","",e);
        }
    }

    @Override
    public void signIn() {
        try {
            // The outcome normally arrives later through the adapter registered in initialize.
            super.beginUserInitiatedSignIn();
        } catch (Exception e){
            Log.d("NGHS","",e);
            // The listener hears about a failed sign-in only when super.beginUserInitiatedSignIn()
            // throws.
            if(listener != null)
                listener.onSignInFinished(false, false);
        }
    }

}
