package com.google.android.gms.tasks;

/** Stand-in for Play services' Task: one that is already complete, with a result or failed. */
public class Task<TResult> {

    private final boolean successful;

    private final TResult result;

    private Task(boolean successful, TResult result) {
        this.successful = successful;
        this.result = result;
    }

    public static <T> Task<T> forResult(T result) {
        return new Task<T>(true, result);
    }

    public static <T> Task<T> forFailure() {
        return new Task<T>(false, null);
    }

    public boolean isSuccessful() {
        return successful;
    }

    public TResult getResult() {
        return result;
    }

    public Task<TResult> addOnCompleteListener(OnCompleteListener<TResult> listener) {
        // Calls the listener at once on the caller's thread; Play services delivers it on the main
        // thread.
        listener.onComplete(this);
        return this;
    }
}
