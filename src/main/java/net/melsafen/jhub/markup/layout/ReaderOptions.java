package net.melsafen.jhub.markup.layout;

import java.util.HashMap;

/** Style values of a node by key ("p-t", "t-s", "cell_width", ...); children inherit them. */
public class ReaderOptions extends HashMap<String, Object> {
}
