/*
 * Static front for Timber: log, d and debug log at debug level, info at info, w and warn at
 * warning, and both error overloads at error, one with a throwable. Timber fills the format string
 * from args, and nothing is printed until a tree is planted.
 */
package util.log;

import timber.log.Timber;

/** The app's one logger: every call hands on to Timber. */
public final class Logger {

    private Logger() {
    }

    public static void log(String message, Object... args) {
        Timber.d(message, args);
    }

    public static void d(String message, Object... args) {
        Timber.d(message, args);
    }

    public static void debug(String message, Object... args) {
        Timber.d(message, args);
    }

    public static void info(String message, Object... args) {
        Timber.i(message, args);
    }

    public static void w(String message, Object... args) {
        Timber.w(message, args);
    }

    public static void warn(String message, Object... args) {
        Timber.w(message, args);
    }

    public static void error(String message, Object... args) {
        Timber.e(message, args);
    }

    public static void error(Throwable e, String message, Object... args) {
        Timber.e(e, message, args);
    }
}
