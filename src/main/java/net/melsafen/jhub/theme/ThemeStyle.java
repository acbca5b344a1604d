/*
 * Mutable holder for padding, color and a dark flag; ThemeCache stores padding in pixels.
 */
package net.melsafen.jhub.theme;

public class ThemeStyle {
    public int paddingLeft;
    public int paddingTop;
    public int paddingRight;
    public int paddingBottom;
    public int color;
    public boolean dark;

}
