/*
 * Extends ReqClientData with mtnCode, mtnNum and username strings. Each setter stores its string
 * unchanged.
 */
package net.melsafen.jhub.json;

public class ReqMtn extends ReqClientData {

    private String mtnCode;
    private String mtnNum;
    private String username;

    public void setMtnCode(String mtnCode) {
        this.mtnCode = mtnCode;
    }

    public void setMtnNum(String mtnNum) {
        this.mtnNum = mtnNum;
    }

    public void setUsername(String username) {
        this.username = username;
    }
}
