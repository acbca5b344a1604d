/*
 * Adds a flwgProfileId, a list of number strings and a pageStartDate Long to the paging fields.
 * The list is stored by reference.
 */
package net.melsafen.jhub.json;

import java.util.List;

public class ReqSocial extends ReqPaging {

    private Long flwgProfileId;
    private List<String> numbers;
    private Long pageStartDate;

    public void setFlwgProfileId(Long flwgProfileId) {
        this.flwgProfileId = flwgProfileId;
    }

    public void setNumbers(List<String> numbers) {
        this.numbers = numbers;
    }

    public void setPageStartDate(Long pageStartDate) {
        this.pageStartDate = pageStartDate;
    }
}
