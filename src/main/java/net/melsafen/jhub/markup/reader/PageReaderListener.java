package net.melsafen.jhub.markup.reader;

/** Told when a PageReader has laid its document out into pages. */
public interface PageReaderListener {
    void onPrepared();
}
