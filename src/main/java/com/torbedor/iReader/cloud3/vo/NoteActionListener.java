/*
 * Single callback for the note row actions, with the action passed as its type code.
 */
package com.torbedor.iReader.cloud3.vo;

import com.torbedor.iReader.idea.bean.LocalIdeaBean;

/** Told of an action on a row of a book's note list: 1 delete, 2 edit, 3 share. */
public interface NoteActionListener {
    void onAction(LocalIdeaBean note, int type);
}
