package jp.synotia.sdk;

import android.app.Fragment;
import android.content.Intent;

/**
 * What a Noah fragment asks of the activity that holds it.
 */
public interface NoahMovieFragmentListener {

    /**
     * The fragment is done; intent, when not null, is the result for the game.
     */
    public void requestCloseFragment(Fragment fragment, Intent intent);
}
