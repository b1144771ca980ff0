/*
 * Counts post-resumes in a static counter behind a class lock. Only the first resume, and only
 * from Android N where the process start time is available, logs the elapsed time. Below N, even
 * the first resume is just logged as "resume #1".
 */
package lifecycle;

import android.os.Build;
import android.os.Process;
import android.os.SystemClock;

import com.torbedor.iReader.tools.LOG;

/**
 * Measures the cold start: on the first post-resume of the process it logs the time since the
 * process started; later resumes are only counted.
 */
public final class ResumeMonitor {

    private static final String TAG = "ResumeMonitor";

    private static int resumeCount = 0;

    private ResumeMonitor() {
    }

    public static synchronized void onPostResume() {
        resumeCount++;
        if (resumeCount == 1 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // Both values are uptime clocks, so the difference is the number of milliseconds since
            // the process started.
            long startMs = SystemClock.uptimeMillis() - Process.getStartUptimeMillis();
            LOG.I(TAG, "cold start to first resume: " + startMs + " ms");
        } else {
            LOG.D(TAG, "resume #" + resumeCount);
        }
    }
}
