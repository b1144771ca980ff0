package app.entity;

/**
 * The tracking SDK's task object, handed through its configuration as it is.
 */
public class Task {
}
