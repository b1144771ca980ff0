package app.entity;

/**
 * The tracking SDK's policy object, handed through its configuration as it is.
 */
public class Policy {
}
