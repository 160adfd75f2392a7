// Stand-in for Google Play services' GoogleApiClient (not served by the registry): only the
// connection state the games code reads. The games sign-in helper stand-in
// (com.google.example.games.basegameutils.GameHelper) connects and disconnects it.
package com.google.android.gms.common.api;

public class GoogleApiClient {
    private boolean connected;

    public boolean isConnected() {
        return connected;
    }

    public void connect() {
        connected = true;
    }

    public void disconnect() {
        connected = false;
    }
}
