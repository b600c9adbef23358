package jp.synotia.sdk;

import android.app.Fragment;

/**
 * Base of the SDK's fragments: the holding activity is their NoahMovieFragmentListener.
 */
public class NoahBaseFragment extends Fragment {

    public Fragment fragment() {
        return this;
    }

    public NoahMovieFragmentListener getListener() {
        // This returns null when the fragment is detached. An activity that does not implement
        // NoahMovieFragmentListener throws ClassCastException here.
        return (NoahMovieFragmentListener) getActivity();
    }
}
