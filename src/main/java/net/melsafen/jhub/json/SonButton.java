/*
 * Serializable button data with a label and an action string, read through getters only.
 */
package net.melsafen.jhub.json;

import java.io.Serializable;

public class SonButton implements Serializable {

    private String action;
    private String label;

    public String getAction() {
        return action;
    }

    public String getLabel() {
        return label;
    }
}
