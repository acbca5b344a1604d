/*
 * Plain activity that reports itself to EventTracker on creation and, when back is pressed at the
 * root of its task, starts the home intent before finishing.
 */
package net.melsafen.jhub.jstore.activity;

import android.app.Activity;
import android.os.Bundle;

import net.melsafen.jhub.tracking.EventTracker;
import net.melsafen.jhub.util.ViewUtils;

public class TaskRootActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EventTracker.trackObject(this, this);
    }

    @Override
    public void onBackPressed() {
        if (isTaskRoot()) {
            startActivity(ViewUtils.getHomeIntent());
        }
        super.onBackPressed();
    }
}
