/*
 * Reuses IntroActivity unchanged, registered under the screen name BookIntro.
 */
package net.melsafen.jhub.jstore.activity;

import common.core.annotation.ScreenName;

@ScreenName("BookIntro")
public class BookIntroShopActivity extends IntroActivity {
}
