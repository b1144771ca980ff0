/*
 * Supplier of a single on or off flag, queried through isEnabled.
 */
package app.callback;

public interface FlagProvider {
	boolean isEnabled();
}
