/*
 * Groups three lists from one response: two lists of SonQuestUser rows and one list of winners.
 * The status fields come from SonSuccess, and each list stays null unless a setter fills it.
 */
package net.melsafen.jhub.json;

import java.util.List;

public class SonQuestUserList extends SonSuccess {
    private List<SonQuestUser> sonQuestUsers;
    /**
     * Holds the same element type as sonQuestUsers; only the field name tells the two lists apart.
     */
    private List<SonQuestUser> sonQuests;
    private List<SonQuestWinner> sonWins;

    public List<SonQuestUser> getSonQuestUsers() {
        return sonQuestUsers;
    }

    public List<SonQuestUser> getSonQuests() {
        return sonQuests;
    }

    public List<SonQuestWinner> getSonWins() {
        return sonWins;
    }

    public void setSonQuestUsers(List<SonQuestUser> sonQuestUsers) {
        this.sonQuestUsers = sonQuestUsers;
    }

    public void setSonQuests(List<SonQuestUser> sonQuests) {
        this.sonQuests = sonQuests;
    }

    public void setSonWins(List<SonQuestWinner> sonWins) {
        this.sonWins = sonWins;
    }
}
