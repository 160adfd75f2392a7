/*
 * Lazily creates one shared PushNotifier, so its registered flag carries across callers.
 */
package fr.torralio.android.crosswords.notifications;

public class PushNotifierProvider {

    private static PushNotifier instance;

    public static PushNotifier getInstance(){

        if(instance==null){
            instance = new PushNotifier();
        }
        return instance;
    }
}
