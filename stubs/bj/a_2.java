// Stand-in for an unidentified third-party stats SDK (obfuscated class bj.a_2): no SDK is served here; reports nothing.
package bj;

import android.content.Context;

public class a_2 {
    public static void a(Context context, String appKey, String channel) {
    }

    public static void a(boolean debug) {
    }

    public static void a(String channel) {
    }

    public static void b(String userId) {
    }

    public static void c(String event) {
    }

    public static void g() {
    }
}
