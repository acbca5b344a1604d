/*
 * Holds a list of frame strings and a list of Integer validVFormats, both read-only here.
 */
package net.melsafen.jhub.json;

import java.util.List;

public class SonVideo extends SonSuccess {

    private List<String> frames;
    private List<Integer> validVFormats;

    public List<String> getFrames() {
        return frames;
    }

    public List<Integer> getValidVFormats() {
        return validVFormats;
    }
}
