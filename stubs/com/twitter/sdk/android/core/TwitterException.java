package com.twitter.sdk.android.core;

/** Stand-in for the Twitter SDK's error. */
public class TwitterException extends RuntimeException {
    public TwitterException(String message) {
        super(message);
    }
}
