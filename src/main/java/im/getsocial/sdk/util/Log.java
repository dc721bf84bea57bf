/*
 * A thin front end over android.util.Log that filters by a global level, formats messages and
 * splits long ones. Each level has four overloads that fill in a default tag and a null throwable
 * before reaching the single private log method. That method drops anything below verbosityLevel
 * and applies String.format only when arguments are given. It prints the message in pieces of at
 * most 2048 characters, cutting at a newline where it can. Then it prints the throwable's stack
 * trace as one more entry under the same tag.
 */
package im.getsocial.sdk.util;

/**
 * Logging wrapper for the standard Android logging
 */
public class Log {

    /**
     * Upper bound on the characters in each printed entry.
     */
    private static final int CHUNK_SIZE = 2048;
    /**
     * Prepended to every tag, so the default tag prints as "GetSocial GetSocial".
     */
    private static final String TAG_PREFIX = "GetSocial ";
    private static final String TAG_DEFAULT = "GetSocial";

    //Log levels
    public static final int VERBOSE = android.util.Log.VERBOSE;
    public static final int DEBUG = android.util.Log.DEBUG;
    public static final int INFO = android.util.Log.INFO;
    public static final int WARN = android.util.Log.WARN;
    public static final int ERROR = android.util.Log.ERROR;

    /**
     * Defaults to INFO, so verbose and debug messages are dropped until the level is lowered.
     */
    private static int verbosityLevel = INFO;

    /**
     * Takes one of the level constants above. The value is compared numerically, so a higher level
     * suppresses everything below it.
     */
    public static void setVerbosityLevel(int verbosityLevel) {
        Log.verbosityLevel = verbosityLevel;
    }

    public static void v(String message, Object... messageArguments) {
        v(TAG_DEFAULT, message, messageArguments);
    }

    public static void v(Throwable throwable, String message, Object... messageArguments) {
        v(TAG_DEFAULT, throwable, message, messageArguments);
    }

    public static void v(String tag, String message, Object... messageArguments) {
        v(tag, null, message, messageArguments);
    }

    public static void v(String tag, Throwable throwable, String message, Object... messageArguments) {
        log(android.util.Log.VERBOSE, tag, throwable, message, messageArguments);
    }

    public static void d(String message, Object... messageArguments) {
        d(TAG_DEFAULT, message, messageArguments);
    }

    public static void d(Throwable throwable, String message, Object... messageArguments) {
        d(TAG_DEFAULT, throwable, message, messageArguments);
    }

    public static void d(String tag, String message, Object... messageArguments) {
        d(tag, null, message, messageArguments);
    }

    public static void d(String tag, Throwable throwable, String message, Object... messageArguments) {
        log(android.util.Log.DEBUG, tag, throwable, message, messageArguments);
    }

    public static void i(String message, Object... messageArguments) {
        i(TAG_DEFAULT, message, messageArguments);
    }

    public static void i(Throwable throwable, String message, Object... messageArguments) {
        i(TAG_DEFAULT, throwable, message, messageArguments);
    }

    public static void i(String tag, String message, Object... messageArguments) {
        i(tag, null, message, messageArguments);
    }

    public static void i(String tag, Throwable throwable, String message, Object... messageArguments) {
        log(android.util.Log.INFO, tag, throwable, message, messageArguments);
    }

    public static void w(String message, Object... messageArguments) {
        w(TAG_DEFAULT, message, messageArguments);
    }

    public static void w(Throwable throwable, String message, Object... messageArguments) {
        w(TAG_DEFAULT, throwable, message, messageArguments);
    }

    public static void w(String tag, String message, Object... messageArguments) {
        w(tag, null, message, messageArguments);
    }

    public static void w(String tag, Throwable throwable, String message, Object... messageArguments) {
        log(android.util.Log.WARN, tag, throwable, message, messageArguments);
    }

    public static void e(String message, Object... messageArguments) {
        e(TAG_DEFAULT, message, messageArguments);
    }

    public static void e(Throwable throwable, String message, Object... messageArguments) {
        e(TAG_DEFAULT, throwable, message, messageArguments);
    }

    public static void e(String tag, String message, Object... messageArguments) {
        e(tag, null, message, messageArguments);
    }

    public static void e(String tag, Throwable throwable, String message, Object... messageArguments) {
        log(android.util.Log.ERROR, tag, throwable, message, messageArguments);
    }

    private static void log(int level, String tag, Throwable throwable, String message, Object... messageArguments) {
        if (level >= verbosityLevel) {
            if (message != null) {
                // Without arguments the message is printed verbatim, so a literal % needs no
                // escaping in that case.
                if (messageArguments.length > 0) {
                    message = String.format(message, messageArguments);
                }

                //Long messages are printed in chunks
                int offset;
                int nextNewLine;
                // Loops while more than 2048 characters remain, and the tail is printed after the
                // loop. Example: 5000 characters with no newline print as 2048, 2048 and 904.
                for (offset = 0; CHUNK_SIZE < message.length() - offset; offset += nextNewLine) {
                    //if there is a newline, take it as end of block
                    nextNewLine = message.substring(offset, offset + CHUNK_SIZE).lastIndexOf("\n");
                    // A cut at a newline leaves that newline at the start of the next window, at
                    // index 0. A step of zero would then loop forever, so that case, like finding
                    // no newline, falls back to a full chunk.
                    if (nextNewLine <= 0) {
                        nextNewLine = CHUNK_SIZE;
                    }
                    android.util.Log.println(level, TAG_PREFIX + tag, message.substring(offset, offset + nextNewLine));
                }
                android.util.Log.println(level, TAG_PREFIX + tag, message.substring(offset, message.length()));
            }
            // Printed even when the message is null, and never split.
            if (throwable != null) {
                android.util.Log.println(level, TAG_PREFIX + tag, android.util.Log.getStackTraceString(throwable));
            }
        }
    }
}
