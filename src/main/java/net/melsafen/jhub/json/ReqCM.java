/*
 * Request body with a list of cm ids, a reg id and a source code on top of ReqGeneric's defaults.
 * The setter keeps the list reference it is given rather than making a copy.
 */
package net.melsafen.jhub.json;

import java.util.List;

public class ReqCM extends ReqGeneric {

    private List<Long> cmIds;
    private String regId;
    private Integer source;

    public List<Long> getCmIds() {
        return cmIds;
    }

    public String getRegId() {
        return regId;
    }

    public Integer getSource() {
        return source;
    }

    public void setCmIds(List<Long> cmIds) {
        this.cmIds = cmIds;
    }

    public void setRegId(String regId) {
        this.regId = regId;
    }

    public void setSource(Integer source) {
        this.source = source;
    }
}
