/*
 * Adds query values to the paging fields: producerId and collectionId, a searchStr, a sort and a
 * type. Each is stored as given, and unset ones stay null.
 */
package net.melsafen.jhub.json;

public class ReqProducer extends ReqPaging {

    private Long collectionId;
    private Long producerId;
    private String searchStr;
    private String sort;
    private String type;

    public void setCollectionId(Long collectionId) {
        this.collectionId = collectionId;
    }

    public void setProducerId(Long producerId) {
        this.producerId = producerId;
    }

    public void setSearchStr(String searchStr) {
        this.searchStr = searchStr;
    }

    public void setSort(String sort) {
        this.sort = sort;
    }

    public void setType(String type) {
        this.type = type;
    }
}
