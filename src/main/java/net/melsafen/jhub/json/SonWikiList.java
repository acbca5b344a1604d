/*
 * Wraps a list of SonWiki entries, with a getter only.
 */
package net.melsafen.jhub.json;

import java.util.List;

public class SonWikiList extends SonSuccess {

    private List<SonWiki> wikiList;

    public List<SonWiki> getWikiList() {
        return wikiList;
    }
}
