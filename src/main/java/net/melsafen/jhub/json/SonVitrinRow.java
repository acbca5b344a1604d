/*
 * Pairs an ident and a title with a SonComplexScreen; unlike most classes around it every field
 * has a setter, so a row can be built up field by field.
 */
package net.melsafen.jhub.json;

public class SonVitrinRow extends SonSuccess {

    private String ident;
    private SonComplexScreen sonComplexScreen;
    private String title;

    public String getIdent() {
        return ident;
    }

    public SonComplexScreen getSonComplexScreen() {
        return sonComplexScreen;
    }

    public String getTitle() {
        return title;
    }

    public void setIdent(String ident) {
        this.ident = ident;
    }

    public void setSonComplexScreen(SonComplexScreen sonComplexScreen) {
        this.sonComplexScreen = sonComplexScreen;
    }

    public void setTitle(String title) {
        this.title = title;
    }
}
