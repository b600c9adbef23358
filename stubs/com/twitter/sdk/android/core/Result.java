package com.twitter.sdk.android.core;

/** Stand-in for the Twitter SDK's result: its data. */
public class Result<T> {

    public final T data;

    public Result(T data) {
        this.data = data;
    }
}
