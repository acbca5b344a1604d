/*
 * Shows EqualizerFragment from its layout in a dimmed-background window. While resumed, it listens
 * for permission-guarded EQUALIZED broadcasts and passes each one to the fragment. On pause it
 * unregisters and finishes, so it never outlives leaving the foreground.
 */
package net.melsafen.jhub.jmedia.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.WindowManager;

import net.melsafen.jhub.JHubApp;
import net.melsafen.jhub.charkhune.R;
import net.melsafen.jhub.jmedia.fragment.EqualizerFragment;
import net.melsafen.jhub.jstore.activity.BaseActivity;
import net.melsafen.jhub.util.ViewUtils;

public class EqualizerFragmentActivity extends BaseActivity {

    private BroadcastReceiver receiver;
    private EqualizerFragment fragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Dims whatever is behind this window to 60%.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        getWindow().getAttributes().dimAmount = 0.6f;
        // Created once and reused on every resume.
        receiver = new EqualizerReceiver();
        setContentView(R.layout.equalizer_fragment_layout);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Finishing on pause means the next resume never happens for this instance.
        ViewUtils.unregisterReceiverSafely(this, receiver);
        finish();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The fragment is looked up before the receiver is registered, so onReceive always has it.
        fragment = (EqualizerFragment) getSupportFragmentManager().findFragmentById(R.id.equalizer);
        registerReceiver(receiver, new IntentFilter("net.melsafen.jhub.jmediahub.EQUALIZED"), JHubApp.me.getReceiverPermission(), null);
    }

    private class EqualizerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            fragment.applyEqualizerIntent(intent);
        }
    }
}
