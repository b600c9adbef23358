package com.linecorp.linesdk;

/** Stand-in for a LINE profile: the user id. */
public class LineProfile {

    private final String userId;

    public LineProfile(String userId) {
        this.userId = userId;
    }

    public String getUserId() {
        return userId;
    }
}
