/*
 * Turns a message, optional format arguments and an optional throwable into one string and passes
 * it to a LogFormatter, but only while Logger.isLoggingEnabled is true. The constructor installs a
 * formatter with no stack lines, no thread and no border, and Logger.init later replaces it
 * through the package-visible field. log reads and clears the per-thread tag in tagHolder, so a
 * tag applies to one call at most.
 */
package com.alberia.logging;

import android.util.Log;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.UnknownHostException;
import java.util.Arrays;

public class LogPrinter {

    private final ThreadLocal<String> tagHolder = new ThreadLocal<>();
    /**
     * Package-visible so that Logger.init can replace it.
     */
    LogFormatter logger;

    public LogPrinter() {
        LogFormatter.Builder builder = LogFormatter.newBuilder();
        builder.stackOffset = 0;
        builder.stackDepth = 0;
        builder.showThread = false;
        builder.showBorder = false;
        logger = builder.build();
    }

    /**
     * Helper function to know what text it is to control how it is printed it properly in raw format
     */
    private static String getRawStringFromTextAndArray(Object obj) {
        if (obj == null) {
            return "null";
        }
        final Class<?> objectClass = obj.getClass();
        // Non-arrays use their own toString; arrays need Arrays helpers, for example new int[]{1,
        // 2} gives "[1, 2]".
        if (!objectClass.isArray()) {
            return obj.toString();
        }
        String rawText = "Couldn't find a correct type for the object";

        // Each primitive array type needs its own Arrays.toString overload. Object[] is checked
        // last and uses deepToString, so nested arrays such as int[][]{{1},{2}} print as [[1],
        // [2]].
        if (obj instanceof boolean[])
            rawText = Arrays.toString((boolean[]) obj);
        else if (obj instanceof byte[])
            rawText = Arrays.toString((byte[]) obj);
        else if (obj instanceof char[])
            rawText = Arrays.toString((char[]) obj);
        else if (obj instanceof short[])
            rawText = Arrays.toString((short[]) obj);
        else if (obj instanceof int[])
            rawText = Arrays.toString((int[]) obj);
        else if (obj instanceof long[])
            rawText = Arrays.toString((long[]) obj);
        else if (obj instanceof float[])
            rawText = Arrays.toString((float[]) obj);
        else if (obj instanceof double[])
            rawText = Arrays.toString((double[]) obj);
        else if (obj instanceof Object[])
            rawText = Arrays.deepToString((Object[]) obj);

        return rawText;
    }

    /**
     * Print logs
     */
    final synchronized void log(int priority, Throwable throwable, String message, Object... args) {

        // A null message throws at once, even when a throwable is given.
        if (message == null) {
            throw new NullPointerException();
        }

        // The tag is removed as soon as it is read, so a tag set on this thread does not carry
        // over into later calls.
        String tag = tagHolder.get();
        if (tag != null) {
            tagHolder.remove();
        }

        // Formatting happens only when arguments are present, so a bare message containing % is
        // logged literally; ("%d items", 3) becomes "3 items".
        if (args != null && args.length != 0) {
            message = String.format(message, args);
        }

        if (throwable != null && message != null) {
            // The trace is appended after " : "; for network lookup failures stackTraceString
            // returns "", which leaves a trailing " : ".
            message += " : " + stackTraceString(throwable);
        }

        if (throwable != null && message == null) {
            message = stackTraceString(throwable);
        }

        if (message.isEmpty()) {
            message = "Empty/NULL log message";
        }
        // The flag is checked last, so the formatting and stack-trace work is done even when
        // logging is off.
        if (Logger.isLoggingEnabled) {
            logger.log(priority, tag, message);
        }
    }

    /**
     * Returns the stack trace of the throwable
     */
    private static String stackTraceString(Throwable tr) {
        if (tr == null) {
            return "";
        }

        // An UnknownHostException anywhere in the cause chain suppresses the whole trace; for
        // example, an IOException caused by one yields "".
        for (Throwable t = tr; t != null; t = t.getCause()) {
            if (t instanceof UnknownHostException) {
                return "";
            }
        }

        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        tr.printStackTrace(pw);
        pw.flush();
        return sw.toString();
    }

    /**
     * Print anything even array or not
     */
    public final void logObject(Object object) {
        // Logs at DEBUG with no arguments, so the rendered text is never treated as a format
        // string.
        String message = getRawStringFromTextAndArray(object);
        log(Log.DEBUG, null, message);
    }

    /**
     * Print a error i.e. give a throwable
     */
    public final void logError(Throwable throwable, String message, Object... args) {
        log(Log.ERROR, throwable, message, args);
    }
}
