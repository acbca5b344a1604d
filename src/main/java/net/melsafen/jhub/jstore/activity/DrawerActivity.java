/*
 * Adds a side drawer and an auth-token fetcher on top of the paged activity. onCreate creates the
 * fetcher before calling super, so it already exists during subclass setup. setupDrawer must run
 * after the layout is set, because it finds the drawer and the MyHub fragment by id. The drawer
 * listener reloads that fragment when the drawer opens and collapses it when it closes, and
 * onResume closes a drawer that was left open.
 */
package net.melsafen.jhub.jstore.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.drawerlayout.widget.DrawerLayout;

import net.melsafen.jhub.charkhune.R;
import net.melsafen.jhub.jstore.fragment.MyHubFragment;

public abstract class DrawerActivity extends PagedActivity
        implements TextCallback {
    public MyHubFragment myHubFragment;

    protected AuthTokenFetcher authFetcher;

    private View getDrawerView() {
        return findViewById(R.id.drawerView);
    }

    public void refreshAccount() {
        authFetcher.fetchToken();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Sign-in results reach the fetcher after the parent has handled the activity result.
        authFetcher.onSignInResult(requestCode, resultCode);
    }

    @Override
    public void onBackPressed() {
        if (getDrawerLayout().isDrawerOpen(5)) {
            toggleDrawer();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        authFetcher = new AuthTokenFetcher(this);
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        myHubFragment = null;
    }

    @Override
    protected void onResume() {
        super.onResume();

        DrawerLayout drawer = getDrawerLayout();
        if (drawer != null && drawer.isDrawerOpen(5)) {
            toggleDrawer();
        }
    }


    protected DrawerLayout getDrawerLayout() {
        return (DrawerLayout) findViewById(R.id.drawer);
    }


    /**
     * Returns null until onCreate has created the fetcher.
     */
    public String getAuthToken() {
        if (authFetcher!=null)
            return authFetcher.getAuthToken();
        return null;
    }

    protected void setupDrawer() {
        getDrawerLayout().setDrawerListener(drawerListener);

        myHubFragment = (MyHubFragment) getSupportFragmentManager().findFragmentById(R.id.myHub);
    }

    public void toggleDrawer() {
        DrawerLayout drawer = getDrawerLayout();
        // The open state is checked against the drawer view, while opening and closing use the
        // same gravity value that isDrawerOpen is given elsewhere.
        if (!drawer.isDrawerOpen(getDrawerView())) {
            drawer.openDrawer(5);
        } else {
            drawer.closeDrawer(5);
        }

    }

    private DrawerLayout.DrawerListener drawerListener = new DrawerLayout.DrawerListener() {
        @Override
        public void onDrawerStateChanged(int newState) {
        }

        @Override
        public void onDrawerOpened(View drawerView) {
            myHubFragment.reload();
        }

        @Override
        public void onDrawerSlide(View drawerView, float slideOffset) {

        }

        @Override
        public void onDrawerClosed(View drawerView) {
            myHubFragment.collapseAll();
        }
    };

}
