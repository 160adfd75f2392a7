/*
 * Game-services client contract: sign-in and sign-out, leaderboards, achievements and score
 * submission, plus lifecycle and activity-result hooks that a host activity forwards. Listener
 * receives sign-in outcomes and sign-out notices.
 */
package fr.torralio.android.crosswords.games2;

import android.app.Activity;
import android.content.Intent;

public interface GameClient {

    public static interface Listener {

        void onSignInFinished(boolean success, boolean userAction);

        void onSignedOut();
    }

    public abstract boolean isConnected();

    public abstract void onStop(Activity activity);

    public abstract void showLeaderboards(Activity activity);

    public abstract void signOut();

    public abstract void onStart(Activity activity);

    public abstract void initialize(Activity activity);

    public abstract boolean isSignInAvailable();

    public abstract void showAchievements(Activity activity);

    public abstract void signIn();

    public abstract void submitScore();

    public abstract void onActivityResult(int requestCode, int resultCode, Intent data);

}
