/*
 * Tags IntroActivity with the "MovieIntro" screen name and adds nothing else.
 */
package net.melsafen.jhub.jstore.activity;

import common.core.annotation.ScreenName;

@ScreenName("MovieIntro")
public class MovieIntroShopActivity extends IntroActivity {

}
