/*
 * Inflates the shared idea_item layout once per holder and keeps its content TextView, so bind
 * only has to set the text. The owner callback and the action listener sit in protected fields for
 * subclasses, since bind here uses neither of them.
 */
package ideaholder;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.widget.TextView;

import com.vellelor.iReader.dj.zhdu.R;
import com.torbedor.iReader.idea.bean.IdeaItem;

import app.adapter.IdeaViewCallback;
import idealistener.IdeaActionListener;

/** A row of the idea list showing one item's text. */
public class IdeaViewHolder<T extends IdeaItem> extends RecyclerView.ViewHolder {
	protected final Context context;
	protected final IdeaViewCallback owner;
	protected IdeaActionListener actionListener;
	protected final TextView content;

	public IdeaViewHolder(Context context, IdeaViewCallback owner) {
		super(LayoutInflater.from(context).inflate(R.layout.idea_item, null));
		this.context = context;
		this.owner = owner;
		this.content = (TextView) itemView.findViewById(R.id.idea_item_content);
	}

	public void setActionListener(IdeaActionListener listener) {
		actionListener = listener;
	}

	public void bind(T item, int position) {
		content.setText(item.content);
	}
}
