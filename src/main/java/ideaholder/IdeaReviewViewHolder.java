/*
 * Review rows reuse the base holder unchanged, with the shared idea_item layout and a bind that
 * shows only the content text.
 */
package ideaholder;

import android.content.Context;

import com.torbedor.iReader.idea.bean.IdeaItem;

import app.adapter.IdeaViewCallback;

/** The idea list's review row. */
public class IdeaReviewViewHolder extends IdeaViewHolder<IdeaItem> {
	public IdeaReviewViewHolder(Context context, IdeaViewCallback owner) {
		super(context, owner);
	}
}
