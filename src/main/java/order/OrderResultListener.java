/*
 * Base callback for the outcomes of orders and chapter fetches; both methods have default bodies,
 * so a subclass overrides only the one it wants.
 */
package order;

/**
 * Told once when an order (buying chapters) or a chapter fetch ends. The one that ends it calls
 * {@link #onOrderResult}; a listener overrides that, or {@link #onResult}, which it calls.
 */
public abstract class OrderResultListener {

    /**
     * @param result     the server's answer, may be null
     * @param taskFinish true when the order or fetch succeeded
     * @param data       what it produced (e.g. the chapter file) or the reason it failed
     */
    public void onOrderResult(OrderResult result, boolean taskFinish, Object data) {
        // Forwards the arguments unchanged, so a subclass that overrides only onResult still gets
        // every result.
        onResult(result, taskFinish, data);
    }

    public void onResult(OrderResult result, boolean success, Object data) {
    }
}
