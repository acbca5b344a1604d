/*
 * Holds a page of complex rows with a type and a lastPage flag; of these, only the row list has a
 * setter.
 */
package net.melsafen.jhub.json;

import java.util.List;

public class SonComplexScreen extends SonSuccess {

    private Boolean lastPage;
    private List<SonComplexRow> rows;
    private String type;

    public Boolean getLastPage() {
        return lastPage;
    }

    public List<SonComplexRow> getRows() {
        return rows;
    }

    public String getType() {
        return type;
    }

    public void setRows(List<SonComplexRow> rows) {
        this.rows = rows;
    }
}
