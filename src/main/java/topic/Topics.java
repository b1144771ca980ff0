/*
 * Fixed topic names sent with each upload so the server knows which kind of records it holds:
 * crash logs, user behaviour events or ad events.
 */
package topic;

/**
 * Topic names that tell the upload server what kind of records an upload carries.
 */
public final class Topics {

    /** Crash logs. */
    public static final String CRASH = "crash";
    /** Behaviour events of the user (BEvent's event, click, show, push and exit records). */
    public static final String UC_EVENT = "uc_event";
    /** Ad exposure and click events. */
    public static final String AD_EVENT = "ad_event";

    private Topics() {
    }
}
