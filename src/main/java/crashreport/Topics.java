package crashreport;

/**
 * Topic names that tell the upload server what kind of records an upload carries.
 */
public final class Topics {

    /** Crash logs. */
    public static final String CRASH = "crash";

    private Topics() {
    }
}
