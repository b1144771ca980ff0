package com.torbedor.iReader.idea;

/**
 * How many chapters' ideas the reader asks for at a time and keeps: {@link IdeaManager#loadIdeas}
 * loads the idea summary of {@link #sLoadCount} chapters from the one asked for, and keeps the
 * summaries of at most {@link #sShowCount} chapters before that one besides. Set per book when
 * it opens.
 */
public final class ChapterIdeaConfig {

    public static int sLoadCount = 1;
    public static int sShowCount = 1;

    private ChapterIdeaConfig() {
    }
}
