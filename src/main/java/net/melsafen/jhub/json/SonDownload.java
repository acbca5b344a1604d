/*
 * Holds the ticket string that requestDownload answers with, read through its getter.
 */
package net.melsafen.jhub.json;

public class SonDownload extends SonSuccess {

    private String downloadTicket;

    public String getDownloadTicket() {
        return downloadTicket;
    }
}
