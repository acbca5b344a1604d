/*
 * Hands out loggers that write to android.util.Log, all from one shared factory that is created
 * lazily. init replaces the shared factory with one carrying the given tag. getInstance,
 * getFactory and getDefault return that same instance, and create it with tag "JHub" if init has
 * not run yet. The factory's tag is used only by its own log method; each Logger logs under the
 * name it was created with.
 */
package app.download.logging;

import android.util.Log;

/** The app's loggers: each writes to android.util.Log under its own name. */
public class LoggerFactory {

    /**
     * Read and replaced only inside the synchronized init and getInstance, so both use the class
     * lock.
     */
    private static LoggerFactory instance;

    private String tag;

    private LoggerFactory(String tag) {
        this.tag = tag;
    }

    /** Sets up the shared factory; tag names what the factory itself logs. */
    public static synchronized void init(String tag) {
        instance = new LoggerFactory(tag);
    }

    public static synchronized LoggerFactory getInstance() {
        if (instance == null) instance = new LoggerFactory("JHub");
        return instance;
    }

    public static LoggerFactory getFactory() {
        return getInstance();
    }

    public static LoggerFactory getDefault() {
        return getInstance();
    }

    public Logger getLogger(String name) {
        // Each call makes a new Logger. Loggers made with the same name are separate objects but
        // log under the same tag.
        return new Logger(name);
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    public void log(String message) {
        Log.d(tag, message);
    }

    public static class Logger {

        private final String tag;

        Logger(String tag) {
            this.tag = tag;
        }

        public void debug(String message) {
            // String.valueOf turns a null message into the text "null", so Log never receives
            // null. Every other level does the same.
            Log.d(tag, String.valueOf(message));
        }

        public void debug(String message, Throwable t) {
            Log.d(tag, String.valueOf(message), t);
        }

        public void info(String message) {
            Log.i(tag, String.valueOf(message));
        }

        public void info(String message, Throwable t) {
            Log.i(tag, String.valueOf(message), t);
        }

        public void warn(String message) {
            Log.w(tag, String.valueOf(message));
        }

        public void warn(String message, Throwable t) {
            Log.w(tag, String.valueOf(message), t);
        }

        public void error(String message) {
            Log.e(tag, String.valueOf(message));
        }

        public void error(String message, Throwable t) {
            Log.e(tag, String.valueOf(message), t);
        }
    }
}
