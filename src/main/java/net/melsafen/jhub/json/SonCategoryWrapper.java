package net.melsafen.jhub.json;

/**
 * A category and the category it sits under (null for a top-level one), as one row of the categories list.
 */
public class SonCategoryWrapper extends SonSuccess {

    private SonCategory parent;
    private SonCategory sonCategory;

    public SonCategoryWrapper(SonCategory sonCategory, SonCategory parent) {
        this.sonCategory = sonCategory;
        this.parent = parent;
    }

    public SonCategory getParent() {
        return parent;
    }

    public SonCategory getSonCategory() {
        return sonCategory;
    }
}
