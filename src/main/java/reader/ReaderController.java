package reader;

/**
 * The reader screen's controller of the parts outside the page (menus and panels). Nothing of the
 * reader uses it yet.
 */
public class ReaderController {
}
