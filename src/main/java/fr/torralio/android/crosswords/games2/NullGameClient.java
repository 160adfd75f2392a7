package fr.torralio.android.crosswords.games2;

import android.app.Activity;
import android.content.Intent;

public class NullGameClient implements GameClient {


    public boolean isConnected() {
        return false;
    }

    public void attach(Activity activity) {

    }

    public void detach(Activity activity) {

    }

    public void signOut() {

    }

    public void onResume(Activity activity) {

    }

    public void onPause(Activity activity) {

    }

    public boolean isSignInPending() {
        return false;
    }

    public void connect(Activity activity) {

    }

    public void disconnect() {

    }

    public void startSignIn() {

    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {

    }
}
