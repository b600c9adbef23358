package net.talveren.gamelib.socialkit;

/**
 * Result of one social call: the value on success, or an error code with its message.
 */
public interface SocialListener<T> {

    public void onSuccess(T result);

    /**
     * This is the failure path: code names the error and message describes it.
     */
    public void onError(int code, String message);
}
