/*
 * Request holding an answer integer, a flwId and a flwgProfileId. Each setter stores its value
 * unchanged, and any value not set stays null.
 */
package net.melsafen.jhub.json;

public class ReqFollow extends ReqGeneric {

    private Integer answer;
    private Long flwId;
    private Long flwgProfileId;

    public void setAnswer(Integer answer) {
        this.answer = answer;
    }

    public void setFlwId(Long flwId) {
        this.flwId = flwId;
    }

    public void setFlwgProfileId(Long flwgProfileId) {
        this.flwgProfileId = flwgProfileId;
    }
}
