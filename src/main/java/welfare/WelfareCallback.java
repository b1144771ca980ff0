/*
 * Receiver for WelfareHelper.request results: called only with a non-null result, and for some
 * requests not called at all.
 */
package welfare;

/**
 * Receives the result of {@link WelfareHelper#request}, never null: a failed request gives the
 * last good result if there is one; an unreadable answer, or a failure with none kept, gives no call.
 */
public abstract class WelfareCallback {

    public abstract void onResult(WelfareResult welfareResult);
}
