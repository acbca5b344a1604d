// Stand-in for the EPUB engine's MIME types (org.geometerplus.*, under the names the callers use):
// B is plain text.
package org.geometerplus.zlibrary.core.util;

public class f_2 {
    public static final String B = "text/plain";
}
