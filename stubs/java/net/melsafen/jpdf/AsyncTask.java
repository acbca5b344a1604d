// Stand-in for the PDF engine's AsyncTask (net.melsafen.jpdf): execute runs the work on
// Android's background executor.
package net.melsafen.jpdf;

public class AsyncTask {
    public static void execute(Runnable runnable) {
        android.os.AsyncTask.execute(runnable);
    }
}
