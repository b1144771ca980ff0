package extension;

/**
 * Controls the reader's extension panels (the parts added around the page by plugins). This build
 * has no extension, so there is nothing to control yet.
 */
public class ExtensionController {
}
