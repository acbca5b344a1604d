/*
 * Response giving an age value together with a system string.
 */
package net.melsafen.jhub.json;

public class SonAgeRate extends SonSuccess {

    private Integer age;
    private String system;

    public Integer getAge() {
        return age;
    }

    public String getSystem() {
        return system;
    }
}
