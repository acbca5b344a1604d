package net.melsafen.jhub.jstore.activity;

/**
 * Adds no behaviour to IntroActivity; it only carries its own GameIntro annotation.
 */
@g.a.b.b_2("GameIntro")
public class GameIntroShopActivity extends IntroActivity {

}
