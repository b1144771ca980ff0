package app.callback;

/**
 * Listener that ConfigBuilder hands the configuration to.
 */
public interface ConfigListener {
}
