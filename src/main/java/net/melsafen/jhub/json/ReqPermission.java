/*
 * Request that names one resource as a string.
 */
package net.melsafen.jhub.json;

public class ReqPermission extends ReqGeneric {

    private String resource;

    public void setResource(String resource) {
        this.resource = resource;
    }
}
