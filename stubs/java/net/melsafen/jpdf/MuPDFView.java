// Stand-in for the PDF engine's page-view interface (net.melsafen.jpdf).
package net.melsafen.jpdf;

public interface MuPDFView {
    enum Hit {}

    void deselectAnnotation();
}
