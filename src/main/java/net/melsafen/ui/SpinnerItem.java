package net.melsafen.ui;

/** The ListItem under the name the upload form's spinners use. */
public class SpinnerItem extends ListItem {
}
