/*
 * A named setting with a caption and a string value; only the value can be changed, through
 * setValue.
 */
package net.melsafen.jhub.json;

public class SonConfig extends SonSuccess {

    private String caption;
    private String name;
    private String value;

    public String getCaption() {
        return caption;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
