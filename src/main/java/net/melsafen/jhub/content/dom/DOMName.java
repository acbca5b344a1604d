package net.melsafen.jhub.content.dom;

/** A person's name in a book's identification: the name itself and the post (role) it is given under. */
public class DOMName {
    public String value;
    public String post;
}
