/*
 * Declares the screen named MagazineIntro, keeping IntroActivity's behaviour unchanged.
 */
package net.melsafen.jhub.jstore.activity;

import common.core.annotation.ScreenName;

@ScreenName(value = "MagazineIntro")
public class MagazineIntroShopActivity extends IntroActivity {

}
