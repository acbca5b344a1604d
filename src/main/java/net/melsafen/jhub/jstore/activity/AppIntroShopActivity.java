/*
 * Intro screen that adds only the "AppIntro" screen name to IntroActivity.
 */
package net.melsafen.jhub.jstore.activity;

import common.core.annotation.ScreenName;

@ScreenName("AppIntro")
public class AppIntroShopActivity extends IntroActivity {
}
