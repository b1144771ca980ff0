package com.torbedor.iReader.idea.bean;

/** An entry of the idea list: a note, a digest or a review. */
public abstract class IdeaItem {
	/** The text shown for the entry. */
	public String content;

	/** One of IdeaAdapter's VIEW_TYPE constants. */
	public abstract int getUIType();
}
