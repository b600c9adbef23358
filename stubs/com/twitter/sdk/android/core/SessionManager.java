package com.twitter.sdk.android.core;

/** Stand-in for the Twitter SDK's session manager: the active session. */
public class SessionManager<T> {

    private T activeSession = null;

    public T getActiveSession() {
        return activeSession;
    }

    public void setActiveSession(T session) {
        activeSession = session;
    }

    public void clearActiveSession() {
        activeSession = null;
    }
}
