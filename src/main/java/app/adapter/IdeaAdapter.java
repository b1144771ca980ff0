/*
 * A RecyclerView adapter for a list of idea items. getItemViewType reads each item's own UI type,
 * and onCreateViewHolder maps that type to a note, digest or review holder, each built with the
 * context and the owner callback. Binding hands the item and its position to the holder. The list
 * is held by reference and changed in place by the mutators, and none of them notifies the
 * RecyclerView.
 */
package app.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

import com.torbedor.iReader.idea.bean.IdeaItem;
import com.torbedor.iReader.idea.bean.Note;

import ideaholder.IdeaDigestViewHolder;
import ideaholder.IdeaNoteViewHolder;
import ideaholder.IdeaReviewViewHolder;
import ideaholder.IdeaViewHolder;
import idealistener.IdeaActionListener;

import java.util.LinkedList;
import java.util.List;

public class IdeaAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
	private Context context;
	private IdeaViewCallback owner;
	private List<IdeaItem> items;
	private IdeaActionListener listener;

	/**
	 * These values must match what IdeaItem.getUIType returns, because getItemViewType passes that
	 * value straight through.
	 */
	public static final int VIEW_TYPE_NOTE = 2;
	public static final int VIEW_TYPE_NOTE_ALT = 3;
	public static final int VIEW_TYPE_DIGEST = 4;
	public static final int VIEW_TYPE_REVIEW = 5;
	public static final int VIEW_TYPE_QUOTE = 6;
	public static final int VIEW_TYPE_INVALID = -1;

  public IdeaAdapter(Context context, IdeaViewCallback owner) {
    this.context = context;
    this.owner = owner;
  }

  @Override
  public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
    return createViewHolder(viewType);
  }

  private RecyclerView.ViewHolder createViewHolder(int itemViewType) {
    IdeaViewHolder<? extends IdeaItem> holder = null;
    // Both note types share one holder class, and VIEW_TYPE_QUOTE is given the digest holder. Any
    // type not listed here leaves holder null.
    switch(itemViewType) {
		case VIEW_TYPE_NOTE:
		case VIEW_TYPE_NOTE_ALT:
      holder = new IdeaNoteViewHolder(context, owner);
			break;
		case VIEW_TYPE_QUOTE:
			holder = new IdeaDigestViewHolder(context, owner);
    break;
		case VIEW_TYPE_REVIEW:
			holder = new IdeaReviewViewHolder(context, owner);
			break;
    }

    // The listener is attached only when a holder is created, so setListener has to run before
    // holders are made for them to receive it.
    if (holder != null)
      holder.setActionListener(listener);

    return holder;
  }

  @Override
  public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
    // Binding does nothing until setItems has supplied a list.
    if (holder == null || items == null)
      return;

    // Positions past the end are skipped instead of throwing.
    if (position < items.size()) {
      ((IdeaViewHolder<IdeaItem>)holder).bind(items.get(position), position);
    }
  }  

  @Override
  public int getItemCount() {
    return items == null ? 0 : items.size();
  }

  @Override
  public int getItemViewType(int position) {
    // Positions outside the list report VIEW_TYPE_INVALID.
    if (items != null && position < items.size())
      return items.get(position).getUIType();

		// invalid type when reach here
    return VIEW_TYPE_INVALID;
  }

  /**
   * Stores the caller's list itself, so the add, remove and clear calls below change that same
   * list.
   */
  public void setItems(List<IdeaItem> l) {
    items = l;
  }
  
  /**
   * Does nothing before setItems has been called.
   */
  public void addItems(LinkedList<Note> l) {
    if (items != null)
      items.addAll(l);
  }

  public void removeItem(IdeaItem i) {
    if (items != null)
      items.remove(i);
  }
  
  public void removeItems(List<IdeaItem> l) {
    if (items != null)
      items.removeAll(l);
  }
  
  public void clearItems() {
    if ( items != null )
      items.clear();
  }

  public IdeaItem getItem(int i) {
    return items == null ? null : items.get(i);
  }
  
  public List<IdeaItem> getItems() {
    return items;
  }

  public void setListener(IdeaActionListener l) {
    listener = l;
  }

}
