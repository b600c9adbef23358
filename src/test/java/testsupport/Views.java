/*
 * Walks a view tree depth-first and returns the first view, in preorder, that is an instance of
 * the requested type, or null when none is.
 */
package testsupport;

import android.view.View;
import android.view.ViewGroup;

/** Finds a view that the code made itself and gave no id. */
public final class Views {
    private Views() {
    }

    public static <T extends View> T find(View view, Class<T> type) {
        // A subclass of type matches too, and a matching group is returned before its children are
        // searched.
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
