package net.melsafen.jhub.jstore.activity;

import lib.base.annotation.ScreenName;

/**
 * Differs from IntroActivity only by its ScreenName annotation value.
 */
@ScreenName(value = "MagazineIntro")
public class MagazineIntroShopActivity extends IntroActivity {

}
