package net.melsafen.jhub.jstore.activity;

/**
 * An IntroActivity with no added behavior; only the annotation value sets it apart.
 */
@g.a.b.b_2("AudioBookIntro")
public class AudioBookIntroShopActivity extends IntroActivity {
}
