// Stand-in for Amazon Mobile Analytics' SessionClient (the SDK is not served; a plain stand-in):
// a session that is paused or running.
package com.amazonaws.mobileconnectors.amazonmobileanalytics;

public class SessionClient {
    private boolean paused = true;

    SessionClient() {
    }

    public synchronized void resumeSession() {
        paused = false;
    }

    public synchronized void pauseSession() {
        paused = true;
    }
}
