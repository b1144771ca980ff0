package app.entity;

/**
 * The tracking SDK's settings object, handed through its configuration as it is.
 */
public class Settings {
}
