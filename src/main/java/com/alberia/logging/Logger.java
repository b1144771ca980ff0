/*
 * Static front end over one shared LogPrinter through which callers log errors, info and JSON.
 * init installs a formatter that shows a border, the thread and ten stack lines under the given
 * tag. Output appears only while isLoggingEnabled is true.
 */
package com.alberia.logging;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Logger {

    private static LogPrinter logPrinter = new LogPrinter();
    public static boolean isLoggingEnabled = false;

    public static void init(String str) {
        // init switches logging off, so logging has to be enabled after init, not before it.
        isLoggingEnabled = false;
        LogFormatter.Builder builder = LogFormatter.newBuilder();
        builder.stackDepth = 10;
        builder.stackOffset = 1;
        builder.showBorder = true;
        builder.showThread = true;
        builder.tag = str;
        LogFormatter formatter = builder.build();
        logPrinter.logger = formatter;
    }

    public static void logError(Throwable e, String message, Object... args) {
        logPrinter.logError(e, message, args);
    }

    public static void logInfo(String message, Object... args) {
        // 4 is android.util.Log.INFO.
        logPrinter.log(4, null, message, args);
    }

    /**
     * Json Format and print the json data in json format
     */
    public static void logJson(String jsonString) {
        LogPrinter printer = logPrinter;
        if (jsonString == null || jsonString.isEmpty()) {
            printer.logObject("Empty/Null json content");
            return;
        }

        try {
            String json = jsonString.trim();
            // Only the first non-blank character decides which parser runs, and toString(2)
            // re-indents the output with two spaces. Any other first character, or a parse error,
            // logs "Invalid Json" at ERROR with no trace.
            if (json.startsWith("{")) {
                printer.logObject(new JSONObject(json).toString(2));
                return;
            }
            if (json.startsWith("[")) {
                printer.logObject(new JSONArray(json).toString(2));
                return;
            }
            printer.logError(null, "Invalid Json");
        } catch (JSONException e) {
            printer.logError(null, "Invalid Json");
        }
    }
}
