/*
 * Request naming a quest id and a quest winner id, both Long and null until set, plus the version
 * and port inherited from ReqGeneric.
 */
package net.melsafen.jhub.json;

public class ReqQuest extends ReqGeneric {

    private Long questId;
    private Long questWinnerId;

    public Long getQuestId() {
        return questId;
    }

    public Long getQuestWinnerId() {
        return questWinnerId;
    }

    public void setQuestId(Long questId) {
        this.questId = questId;
    }

    public void setQuestWinnerId(Long questWinnerId) {
        this.questWinnerId = questWinnerId;
    }
}
