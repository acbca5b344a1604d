/*
 * Response holding one list of SonAccount, returned by reference as stored.
 */
package net.melsafen.jhub.json;

import java.util.List;

public class SonAccountList extends SonSuccess {

    private List<SonAccount> accounts;

    public List<SonAccount> getAccounts() {
        return accounts;
    }
}
