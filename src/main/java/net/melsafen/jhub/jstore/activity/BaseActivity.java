package net.melsafen.jhub.jstore.activity;

import androidx.fragment.app.FragmentActivity;

/** The plain base of the player, installer, equalizer and chat screens. */
public class BaseActivity extends FragmentActivity {
}
