/*
 * Plain record of one sync; markKeys starts as an empty list, while progress stays null until a
 * caller sets it.
 */
package com.torbedor.iReader.cloud3.vo;

import java.util.ArrayList;

/**
 * What one cloud sync of a book sends or received: the book's key (see marksync.MarkKeys), the
 * keys of its bookmarks, its reading progress and when the sync happened.
 */
public class CloudSyncData {

    public String bookKey;
    public ArrayList<String> markKeys = new ArrayList<String>();
    public CloudReadProgress progress;
    public long syncTime;
}
