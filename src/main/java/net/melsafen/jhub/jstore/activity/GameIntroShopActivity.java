/*
 * Runs IntroActivity unchanged under the "GameIntro" screen name.
 */
package net.melsafen.jhub.jstore.activity;

import common.core.annotation.ScreenName;

@ScreenName("GameIntro")
public class GameIntroShopActivity extends IntroActivity {

}
