/*
 * Wraps a list of SonFollow entries, with a getter only.
 */
package net.melsafen.jhub.json;

import java.util.List;

public class SonFollowList extends SonSuccess {

    private List<SonFollow> follows;

    public List<SonFollow> getFollows() {
        return follows;
    }
}
