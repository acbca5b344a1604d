/*
 * Groups a list of SonConfig settings with a comment, both exposed through getters only.
 */
package net.melsafen.jhub.json;

import java.util.List;

public class SonConfigList extends SonSuccess {

    private String comment;
    private List<SonConfig> configs;

    public String getComment() {
        return comment;
    }

    public List<SonConfig> getConfigs() {
        return configs;
    }
}
