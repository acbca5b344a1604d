/*
 * Request carrying an id, a type string, a uuid and a version. All are boxed, so any field left
 * unset stays null rather than zero.
 */
package net.melsafen.jhub.json;

public class ReqComplaint extends ReqGeneric {

    private Long id;
    private String type;
    private Long uuid;
    private Integer version;

    public void setId(Long id) {
        this.id = id;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setUuid(Long uuid) {
        this.uuid = uuid;
    }

    public void setVersion(Integer version) {
        this.version = version;
    }
}
