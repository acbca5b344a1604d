/*
 * Adds a list of number strings and a useName string to the paging fields. The list is stored by
 * reference.
 */
package net.melsafen.jhub.json;

import java.util.List;

public class ReqMembership extends ReqPaging {

    private List<String> numbers;
    private String useName;

    public void setNumbers(List<String> numbers) {
        this.numbers = numbers;
    }

    public void setUseName(String useName) {
        this.useName = useName;
    }
}
