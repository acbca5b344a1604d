/*
 * A titled row of SonAccount entries with a desc, a sort string and a maxRowCount. It has getters
 * only, so its values come entirely from how the object was filled.
 */
package net.melsafen.jhub.json;

import java.util.List;

public class SonAccountRow extends SonSuccess {

    private List<SonAccount> accounts;
    private String desc;
    private Integer maxRowCount;
    private String sort;
    private String title;

    public List<SonAccount> getAccounts() {
        return accounts;
    }

    public String getDesc() {
        return desc;
    }

    public Integer getMaxRowCount() {
        return maxRowCount;
    }

    public String getSort() {
        return sort;
    }

    public String getTitle() {
        return title;
    }
}
