/*
 * Response holding the top-level category list. Each entry may carry its own subs.
 */
package net.melsafen.jhub.json;

import java.util.List;

public class SonCategoryList extends SonSuccess {

    private List<SonCategory> categories;

    public List<SonCategory> getCategories() {
        return categories;
    }
}
