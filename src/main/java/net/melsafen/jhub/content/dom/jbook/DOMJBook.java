package net.melsafen.jhub.content.dom.jbook;

import net.melsafen.jhub.content.dom.DOMIdentification;

/** A book's jbook.xml: its format version, identification and table of contents. */
public class DOMJBook {
    public Integer version;
    public DOMIdentification domIdentification = new DOMIdentification();
    public DOMTOC domTOC = new DOMTOC();
}
