package welfare;

/**
 * Receives the result of {@link WelfareHelper#request}; null when the request failed.
 */
public abstract class WelfareCallback {

    public abstract void onResult(WelfareResult welfareResult);
}
