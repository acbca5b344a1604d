/*
 * Tags IntroActivity with the "MusicIntro" screen name and adds nothing else.
 */
package net.melsafen.jhub.jstore.activity;

import common.core.annotation.ScreenName;

@ScreenName("MusicIntro")
public class MusicIntroShopActivity extends IntroActivity {
}
