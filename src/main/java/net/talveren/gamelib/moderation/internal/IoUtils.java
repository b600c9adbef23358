package net.talveren.gamelib.moderation.internal;

import java.io.Closeable;
import java.io.IOException;

public class IoUtils {
    // Closes quietly: null is allowed and a failing close is only logged.
    public static void close(Closeable closeable) {
        if (closeable == null) {
            return;
        }
        try {
            closeable.close();
        } catch (IOException e) {
            // The exception is printed, not rethrown, so a close in a finally block cannot replace
            // the original exception.
            e.printStackTrace();
        }
    }
}
