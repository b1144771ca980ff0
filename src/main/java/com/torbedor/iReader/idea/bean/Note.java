/*
 * Picks the list row type from the remark: a null or empty remark gives the quote row, any other
 * remark the note row.
 */
package com.torbedor.iReader.idea.bean;

import app.adapter.IdeaAdapter;

/** A reader's note: with a remark it is a note, without one a plain digest of the marked text. */
public class Note extends IdeaItem {
	public String remark;

	@Override
	public int getUIType() {
		return remark == null || remark.length() == 0 ? IdeaAdapter.VIEW_TYPE_QUOTE : IdeaAdapter.VIEW_TYPE_NOTE;
	}
}
