/*
 * Request with a name and a list of SonConfig entries. The list is stored by reference, so the
 * caller's later changes to it show in this object.
 */
package net.melsafen.jhub.json;

import java.util.List;

public class ReqConfig extends ReqGeneric {

    private List<SonConfig> configs;
    private String name;

    public void setConfigs(List<SonConfig> configs) {
        this.configs = configs;
    }

    public void setName(String name) {
        this.name = name;
    }
}
