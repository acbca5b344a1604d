/*
 * Plain data holder for one drawer row: title, icon, count, subtitle and detail, with the three
 * text fields starting as empty strings.
 */
package net.melsafen.jhub.util;

import android.graphics.drawable.Drawable;

public class DrawerItem {

    public String title = "";
    public Drawable icon;
    public int count = 0;
    public String subtitle = "";
    public String detail = "";

    public DrawerItem() {
    }

    public DrawerItem(String title, int count) {
        this.title = title;
        this.count = count;
    }

}
