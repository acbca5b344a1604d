/*
 * Plain data holder for a single quest row, carrying quest details, the user's progress, reward
 * details and past winners, plus the status fields inherited from SonSuccess. Every field uses a
 * boxed type, so anything the response leaves out stays null instead of getting a default number
 * or false. Getters and setters only store and return references: a list passed in is kept as
 * given, and later changes to it show through the getter.
 */
package net.melsafen.jhub.json;

import java.util.Date;
import java.util.List;

public class SonQuestUser extends SonSuccess {

    private Long assetId;
    private String btnIntent;
    private Boolean completed;
    private String description;
    private Date endDate;
    private Integer level;
    private Long questId;
    private Long questWinnerId;
    /**
     * Winner entries are nested in this object as their own type rather than as further
     * SonQuestUser rows.
     */
    private List<SonQuestWinner> questWinners;
    /**
     * Boxed Long, so callers must check for null before unboxing it into arithmetic.
     */
    private Long remain;
    /**
     * Null when absent, like the other numeric fields, so comparing or summing scores needs a null
     * check first.
     */
    private Long score;
    private String title;
    private String unit;
    private String userName;
    private Long uspId;
    private Long winGiftAssetId;
    private Long winGiftId;
    private String winGiftTitle;
    private Long winScore;
    /**
     * Last field of the set; all of them use the same plain get and set pair with no checks or
     * conversion.
     */
    private Long xp;

    public Long getAssetId() {
        return assetId;
    }

    public String getBtnIntent() {
        return btnIntent;
    }

    public Boolean getCompleted() {
        return completed;
    }

    public String getDescription() {
        return description;
    }

    public Date getEndDate() {
        return endDate;
    }

    public Integer getLevel() {
        return level;
    }

    public Long getQuestId() {
        return questId;
    }

    public Long getQuestWinnerId() {
        return questWinnerId;
    }

    /**
     * Returns the stored list itself, not a copy, so a caller that edits it changes this object's
     * state.
     */
    public List<SonQuestWinner> getQuestWinners() {
        return questWinners;
    }

    public Long getRemain() {
        return remain;
    }

    public Long getScore() {
        return score;
    }

    public String getTitle() {
        return title;
    }

    public String getUnit() {
        return unit;
    }

    public String getUserName() {
        return userName;
    }

    public Long getUspId() {
        return uspId;
    }

    public Long getWinGiftAssetId() {
        return winGiftAssetId;
    }

    public Long getWinGiftId() {
        return winGiftId;
    }

    public String getWinGiftTitle() {
        return winGiftTitle;
    }

    public Long getWinScore() {
        return winScore;
    }

    public Long getXp() {
        return xp;
    }

    public void setAssetId(Long assetId) {
        this.assetId = assetId;
    }

    public void setBtnIntent(String btnIntent) {
        this.btnIntent = btnIntent;
    }

    public void setCompleted(Boolean completed) {
        this.completed = completed;
    }

    public void setDescription(String description) {
        this.description = description;
    }


    public void setEndDate(Date endDate) {
        this.endDate = endDate;
    }

    public void setLevel(Integer level) {
        this.level = level;
    }

    public void setQuestId(Long questId) {
        this.questId = questId;
    }

    public void setQuestWinnerId(Long questWinnerId) {
        this.questWinnerId = questWinnerId;
    }

    /**
     * Keeps the caller's list reference as it is; a null argument clears the field.
     */
    public void setQuestWinners(
            List<SonQuestWinner> questWinners) {
        this.questWinners = questWinners;
    }

    public void setRemain(Long remain) {
        this.remain = remain;
    }

    public void setScore(Long score) {
        this.score = score;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setUnit(String unit) {
        this.unit = unit;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public void setUspId(Long uspId) {
        this.uspId = uspId;
    }

    public void setWinGiftAssetId(Long winGiftAssetId) {
        this.winGiftAssetId = winGiftAssetId;
    }

    public void setWinGiftId(Long winGiftId) {
        this.winGiftId = winGiftId;
    }

    public void setWinGiftTitle(String winGiftTitle) {
        this.winGiftTitle = winGiftTitle;
    }

    public void setWinScore(Long winScore) {
        this.winScore = winScore;
    }

    public void setXp(Long xp) {
        this.xp = xp;
    }
}
