// Stand-in for the PDF engine's file picker and the host interface its pages call back
// (net.melsafen.jpdf); the callbacks default to doing nothing.
package net.melsafen.jpdf;

public class FilePicker {
    public interface FilePickerSupport {
        void performPickFor(FilePicker picker);

        default void setProgressVisible(boolean visible) {
        }

        default void refreshPages() {
        }
    }
}
