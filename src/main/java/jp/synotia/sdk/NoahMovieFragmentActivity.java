/*
 * Hosts a single video fragment. onCreate copies the launching Intent's extras into the fragment's
 * arguments and places it under the VIDEO tag; the fragment then calls back through
 * NoahMovieFragmentListener to swap itself or close, and closing finishes the activity, passing a
 * result Intent back when one is given.
 */
package jp.synotia.sdk;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.os.Bundle;
import android.view.WindowManager;

/**
 * NoahMovieFragmentListenerインターフェースを仲立ちとして、
 * NoahVideoFragmentとやり取りを行う。
 */
public class NoahMovieFragmentActivity extends Activity implements NoahMovieFragmentListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The layout and the frame id are looked up by name at run time, so the app must ship
        // resources with exactly these names.
        setContentView(
            this.getResources().getIdentifier(
                "jp_synotia_sdk_fragment_movie_frame", "layout", this.getPackageName()));
        // Video playback in this window is hardware accelerated.
        this.getWindow()
        .setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED,
                WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
        Fragment fragment = new NoahVideoFragment().fragment();
        Bundle bundle = new Bundle();
        Intent intent = this.getIntent();
        bundle.putString("video_id", intent.getStringExtra("video_id"));
        bundle.putString("title", intent.getStringExtra("title"));
        bundle.putString("video_url", intent.getStringExtra("video_url"));
        bundle.putString("notice", intent.getStringExtra("notice"));
        // The two int extras default to 0 when the Intent lacks them; missing string extras are
        // stored as null.
        bundle.putInt("orientation", intent.getIntExtra("orientation", 0));
        bundle.putString("uid", intent.getStringExtra("uid"));
        bundle.putInt("game_orientation", intent.getIntExtra("game_orientation", 0));

        fragment.setArguments(bundle);
        FragmentManager fragmentManager = this.getFragmentManager();
        FragmentTransaction ft = fragmentManager.beginTransaction();
        ft.addToBackStack(null);
        // onBackPressed finds the fragment again through this tag.
        ft.replace(
            this.getResources().getIdentifier(
                "jp_synotia_sdk_movie_frame", "id", this.getPackageName()), fragment,
                FragmentTag.VIDEO.getString());
        ft.commit();
    }

    @Override
    public void requestCloseFragment(Fragment fragment, Intent intent) {
        // Result code 1001 is set only for a video fragment closing with a non-null Intent;
        // otherwise the activity finishes without a result.
        if (fragment instanceof NoahVideoFragment && null != intent) {
            this.setResult(1001, intent);
        }

        FragmentManager fragmentManager = this.getFragmentManager();
        final FragmentTransaction ft = fragmentManager.beginTransaction();
        ft.remove(fragment);
        ft.commit();

        this.finish();
    }

    public void requestChangeScene(Fragment fragment, Bundle argument) {
        FragmentManager fragmentManager = this.getFragmentManager();
        final FragmentTransaction ft = fragmentManager.beginTransaction();
        ft.addToBackStack(null);
        // For any other fragment type nothing is placed, yet the transaction and its back stack
        // entry are still committed.
        if (fragment instanceof NoahVideoFragment) {
            ft.replace(
                this.getResources().getIdentifier(
                    "jp_synotia_sdk_movie_frame", "id", this.getPackageName()),
                fragment,
                FragmentTag.VIDEO.getString());
        }
        ft.commit();
    }

    @Override
    public void onBackPressed() {
        // super.onBackPressed is not called, so the back key never pops or finishes by itself;
        // with no video fragment under the VIDEO tag it does nothing.
        FragmentManager fragmentManager = this.getFragmentManager();
        Fragment fragment = fragmentManager.findFragmentByTag(FragmentTag.VIDEO.getString());
        if (null != fragment && fragment instanceof NoahVideoFragment) {
            ((NoahVideoFragment) fragment).close();
        }
    }

    public enum FragmentTag {
        VIDEO("NoahVideoFragment"),
        VIDEO_RESULT("NoahVideoResultFragment");

        private final String tagName;

        FragmentTag(final String tagName) {
            this.tagName = tagName;
        }

        public String getString() {
            return this.tagName;
        }
    }
}
