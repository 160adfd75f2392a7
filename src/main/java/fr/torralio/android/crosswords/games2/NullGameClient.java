/*
 * GameClient that does nothing: it reports not connected and sign-in unavailable, and every other
 * call is an empty method, so callers can use it without null checks or branches.
 */
package fr.torralio.android.crosswords.games2;

import android.app.Activity;
import android.content.Intent;

public class NullGameClient implements GameClient {


    public boolean isConnected() {
        return false;
    }

    public void onStop(Activity activity) {

    }

    public void showLeaderboards(Activity activity) {

    }

    public void signOut() {

    }

    public void onStart(Activity activity) {

    }

    public void initialize(Activity activity) {

    }

    public boolean isSignInAvailable() {
        return false;
    }

    public void showAchievements(Activity activity) {

    }

    public void signIn() {

    }

    public void submitScore() {

    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {

    }
}
