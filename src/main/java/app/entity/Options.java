package app.entity;

/**
 * The tracking SDK's options object, handed through its configuration as it is.
 */
public class Options {
}
