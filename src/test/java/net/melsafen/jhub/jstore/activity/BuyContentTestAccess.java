/*
 * Public static wrappers that let tests in other packages call BuyContentTest's package-private
 * signIn and find, and StartChainTest.texts.
 */
package net.melsafen.jhub.jstore.activity;

import android.app.Activity;

/** BuyContentTest's sign-in and clicks for the tests of other packages. */
public class BuyContentTestAccess {
    public static void signIn(String phone, String name) throws Exception {
        BuyContentTest.signIn(phone, name);
    }

    public static void click(Activity activity, String text) {
        BuyContentTest.find(activity.getWindow().getDecorView(), text).performClick();
    }

    public static void texts(Activity activity, StringBuilder out) {
        StartChainTest.texts(activity.getWindow().getDecorView(), out);
    }
}
