package fr.torralio.android.crosswords.games2;

import android.app.Activity;
import android.content.Intent;

public interface GameClient {

    public static interface Listener {

        void onSignInFinished(boolean success, boolean userAction);

        void onConnected();
    }

    public abstract boolean isConnected();

    public abstract void attach(Activity activity);

    public abstract void detach(Activity activity);

    public abstract void signOut();

    public abstract void onResume(Activity activity);

    public abstract void onPause(Activity activity);

    public abstract boolean isSignInPending();

    public abstract void connect(Activity activity);

    public abstract void disconnect();

    public abstract void startSignIn();

    public abstract void onActivityResult(int requestCode, int resultCode, Intent data);

}
