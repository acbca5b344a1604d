/*
 * Wraps a list of SonVersion entries, with a getter only.
 */
package net.melsafen.jhub.json;

import java.util.List;

public class SonVersionList extends SonSuccess {

    private List<SonVersion> versions;

    public List<SonVersion> getVersions() {
        return versions;
    }
}
