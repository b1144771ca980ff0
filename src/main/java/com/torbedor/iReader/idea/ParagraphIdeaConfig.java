/*
 * Mutable static counts shared by all code that shows paragraph ideas; they keep their defaults of
 * 1, 1 and 4 until set, and nothing here checks their ranges.
 */
package com.torbedor.iReader.idea;

/**
 * Paragraph ideas in a chapter summary: the server sends previews of {@link #sLoadCount} ideas per
 * paragraph, the reader shows {@link #sShowCount} of them before the list is paged in, and the
 * summary covers at most {@link #sPageSize} paragraphs with ideas. Set per book when it opens.
 */
public final class ParagraphIdeaConfig {

    public static int sLoadCount = 1;
    public static int sShowCount = 1;
    public static int sPageSize = 4;

    private ParagraphIdeaConfig() {
    }
}
