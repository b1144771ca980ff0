package pagead;

/** An ad shown inside the pages of a book. The reader keeps one but does not use it yet. */
public class PageAdInfo {
}
