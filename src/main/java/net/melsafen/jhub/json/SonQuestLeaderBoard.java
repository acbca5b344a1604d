/*
 * Holds one quest response: the requesting user's own quest entry plus a leaderboard list of
 * entries of the same type, along with the shared status fields inherited from SonSuccess.
 */
package net.melsafen.jhub.json;

import java.util.List;

public class SonQuestLeaderBoard extends SonSuccess {
    private SonQuestUser questUser;
    private List<SonQuestUser> leaderBoard;

    public List<SonQuestUser> getLeaderBoard() {
        return leaderBoard;
    }

    public SonQuestUser getQuestUser() {
        return questUser;
    }

    public void setLeaderBoard(List<SonQuestUser> leaderBoard) {
        this.leaderBoard = leaderBoard;
    }

    public void setQuestUser(SonQuestUser questUser) {
        this.questUser = questUser;
    }
}
