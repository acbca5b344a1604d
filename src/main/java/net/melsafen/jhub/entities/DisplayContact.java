/*
 * Immutable holder of a contact's id, name and phone, all set once in the constructor.
 */
package net.melsafen.jhub.entities;

/**
 * A phone-book contact with one mobile number.
 */
public class DisplayContact {

    private final long id;
    private final String name;
    private final String phone;

    /**
     * Does no checking, so a null name or phone is kept as passed.
     */
    public DisplayContact(long id, String name, String phone) {
        this.id = id;
        this.name = name;
        this.phone = phone;
    }

    public String getName() {
        return name;
    }

    public String getPhone() {
        return phone;
    }
}
