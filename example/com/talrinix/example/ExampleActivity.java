/*
 * Host activity that fills its window with an empty FrameLayout and starts the SDK with an app
 * key. Only when the init callback reports success does it create both positions, load each with a
 * source name and show them. The SDK is told of resume and pause around the activity's own
 * callbacks, and the positions are destroyed before the activity goes. An init failure is only
 * logged under TAG, and the first TAG line is what ExampleRun waits for.
 */
package com.talrinix.example;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.widget.FrameLayout;

import com.talrinix.sdk.BTInitCallback;
import com.talrinix.sdk.BTPosition;
import com.talrinix.sdk.TalriNix;

/**
 * Example host app: starts the SDK, then shows position 1 in a FrameLayout and position 2 full
 * screen, and hands its lifecycle on to the SDK.
 */
public class ExampleActivity extends Activity {

    /**
     * Package-visible so ExampleRun can read this activity's log lines by the same tag.
     */
    static final String TAG = "Example";

    private FrameLayout mContainer;
    private BTPosition mBanner;
    private BTPosition mFullScreen;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContainer = new FrameLayout(this);
        setContentView(mContainer);
        TalriNix.init(this, "example-app-key", new BTInitCallback() {
            @Override
            public void onSuccess() {
                Log.i(TAG, "init success");
                mBanner = new BTPosition(ExampleActivity.this, 1);
                mBanner.load("example-home");
                mBanner.showInContainer(mContainer);
                mFullScreen = new BTPosition(ExampleActivity.this, 2);
                mFullScreen.load("example-level-end");
                mFullScreen.showFullScreen(ExampleActivity.this);
            }

            @Override
            public void onError(String error) {
                Log.i(TAG, "init failed: " + error);
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        TalriNix.onResume(this);
    }

    @Override
    protected void onPause() {
        // The SDK hears of the pause before the activity's own onPause runs, the reverse of the
        // order in onResume.
        TalriNix.onPause(this);
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Both positions are created together in onSuccess, so mBanner stands for both here; null
        // means init never reported success.
        if (mBanner != null) {
            mBanner.destroy();
            mFullScreen.destroy();
        }
        super.onDestroy();
    }
}
