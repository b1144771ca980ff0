/*
 * Mutable holder with public fields; a new instance has code 0 and a null msg.
 */
package order;

/** How an order or a chapter fetch ended: the server's code (0 success) and message. */
public class OrderResult {

    public int code;
    public String msg;
}
