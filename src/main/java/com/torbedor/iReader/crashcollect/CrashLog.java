/*
 * Formats and writes one crash report per call into a log folder. Each file is named by the crash
 * time to the millisecond, with a number added when that name is taken. The folder comes from
 * logDir when it is set, else from PATH.getLogDir, and is created if missing. The class lock
 * serializes calls, so two crashes at once never pick the same free name.
 */
package com.torbedor.iReader.crashcollect;

import android.content.Context;
import android.os.Build;

import com.torbedor.iReader.app.Device;
import com.torbedor.iReader.app.PATH;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Writes one text file per crash into the crash-log folder: a short header (time, package, app
 * version, channel, device) followed by the stack trace with its causes.
 */
public final class CrashLog {

    /** Type code of the crash-log upload settings in the server's "master" config. */
    public static final String TYPE_CODE = "crashLog";

    /** Folder the logs go to, with a trailing separator. Set by CrashHandler.init. */
    public static String logDir;

    private CrashLog() {
    }

    /**
     * Writes the crash log of {@code ex} as {@code crash_<yyyyMMdd_HHmmss_SSS>.log}.
     *
     * @return the file written
     */
    public static synchronized File writeCrash(Context context, Throwable ex) throws IOException {
        String dir = logDir != null ? logDir : PATH.getLogDir();
        File folder = new File(dir);
        if (!folder.isDirectory()) {
            // If the folder cannot be made, opening the file below throws an IOException to the
            // caller.
            folder.mkdirs();
        }
        // One Date serves both the file name and the time line, so the two always match.
        Date now = new Date();
        String stamp = new SimpleDateFormat("yyyyMMdd_HHmmss_SSS", Locale.US).format(now);
        File file = new File(folder, "crash_" + stamp + ".log");
        // A name clash adds a counter: a second log in the same millisecond becomes
        // crash_<stamp>_1.log, a third crash_<stamp>_2.log.
        for (int n = 1; file.exists(); n++) {
            file = new File(folder, "crash_" + stamp + "_" + n + ".log");
        }
        // UTF-8 is named so the text does not depend on the platform's default charset.
        PrintWriter out = new PrintWriter(new OutputStreamWriter(new FileOutputStream(file), "UTF-8"));
        try {
            out.println("time: " + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(now));
            // A null context leaves the package line empty.
            out.println("package: " + (context != null ? context.getPackageName() : ""));
            out.println("version: " + Device.APP_UPDATE_VERSION);
            out.println("channel: " + Device.CHANNEL_ID);
            out.println("device: " + Build.BRAND + " " + Build.MODEL + ", Android " + Build.VERSION.RELEASE
                    + " (API " + Build.VERSION.SDK_INT + ")");
            out.println();
            // printStackTrace also writes the chained causes and suppressed exceptions.
            ex.printStackTrace(out);
        } finally {
            // Closed in finally, so the file is flushed and released even when writing fails.
            out.close();
        }
        return file;
    }
}
