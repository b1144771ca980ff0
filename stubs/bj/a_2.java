// Stand-in for an unidentified third-party stats SDK (obfuscated class bj.a_2): no SDK is served here; it reports nothing and keeps the last calls it received in a small list (CALLS) so they can be observed.
package bj;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class a_2 {

    /** The last calls received (at most 50), e.g. "c event_1". */
    public static final List<String> CALLS = new ArrayList<>();

    private static void record(String call) {
        synchronized (CALLS) {
            CALLS.add(call);
            if (CALLS.size() > 50) {
                CALLS.remove(0);
            }
        }
    }

    public static void a(Context context, String appKey, String channel) {
        record("a(context) " + channel);
    }

    public static void a(boolean debug) {
        record("a " + debug);
    }

    public static void a(String channel) {
        record("a " + channel);
    }

    public static void b(String userId) {
        record("b " + userId);
    }

    public static void c(String event) {
        record("c " + event);
    }

    public static void g() {
        record("g");
    }
}
