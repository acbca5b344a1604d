/*
 * One wallet: a name, a typeId and a credit, all nullable and read-only here.
 */
package net.melsafen.jhub.json;

public class SonWallet extends SonSuccess {

    private Long credit;
    private String name;
    private Long typeId;

    public Long getCredit() {
        return credit;
    }

    public String getName() {
        return name;
    }

    public Long getTypeId() {
        return typeId;
    }
}
