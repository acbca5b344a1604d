/*
 * Hosts the publisher search list in a single fragment container. The back button closes the
 * screen. Player receivers are registered on resume and unregistered on pause, so they are active
 * only while the screen is resumed.
 */
package net.melsafen.jhub.jstore.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import net.melsafen.jhub.charkhune.R;
import net.melsafen.jhub.jstore.fragment.SearchPublishersFragment;

public class PublishersActivity extends TaskRootFragmentActivity {

    protected PlayerDecorator busRegistrar;


    private void showPublishersFragment() {
        ((TextView) findViewById(R.id.textTitle)).setText(R.string.publishers);
        FragmentTransaction t = getSupportFragmentManager().beginTransaction();
        // A fragment that the framework restores after re-creation keeps its tag, so this lookup
        // stops a second copy from being added.
        if (getSupportFragmentManager().findFragmentByTag("publishers") == null) {
            Fragment f = SearchPublishersFragment.newInstance(0, true);
            t.add(R.id.fragment_container, f, "publishers");
        }
        t.commit();
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The theme and translucent status bar are set before super.onCreate and setContentView so
        // the layout is inflated with them.
        setTheme(R.style.global);
        ActivityThemeHelper.applyTranslucentStatus(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_activity);

        this.busRegistrar = new PlayerDecorator(this);
        showPublishersFragment();

        findViewById(R.id.btnBack).setVisibility(View.VISIBLE);
        findViewById(R.id.btnBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
    }

    @Override
        protected void onDestroy() {
            super.onDestroy();
            this.busRegistrar = null;
        }

        @Override
        protected void onPause() {
            super.onPause();
            // Paired with registerReceivers in onResume.
            busRegistrar.unregisterReceivers();
        }


        @Override
        protected void onResume() {
            super.onResume();
            busRegistrar.registerReceivers();
        }

}
