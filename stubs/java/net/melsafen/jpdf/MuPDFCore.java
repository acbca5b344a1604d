// Stand-in for the PDF engine's document core (net.melsafen.jpdf): opens nothing, so every
// document has no pages.
package net.melsafen.jpdf;

import android.content.Context;

public class MuPDFCore {
    public MuPDFCore(Context context, String filename) {
    }

    public int countPages() {
        return 0;
    }

    public boolean needsPassword() {
        return false;
    }

    public boolean authenticatePassword(byte[] key) {
        return false;
    }

    public void onDestroy() {
    }
}
