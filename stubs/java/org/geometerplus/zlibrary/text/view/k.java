// Stand-in for the EPUB engine's fixed text position (org.geometerplus.*, under the name the
// callers use).
package org.geometerplus.zlibrary.text.view;

public class k extends t {
    private final int paragraph, element, charIndex;

    public k(int paragraph, int element, int charIndex) {
        this.paragraph = paragraph;
        this.element = element;
        this.charIndex = charIndex;
    }

    public int j() {
        return paragraph;
    }

    public int h() {
        return element;
    }

    public int b() {
        return charIndex;
    }
}
