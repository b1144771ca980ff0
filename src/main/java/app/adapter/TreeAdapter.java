/*
 * Shows a tree of nodes as a flat list. Each row is indented by its level and shows an expand or
 * collapse icon. Every item must be a TreeNode. A row's icon depends on whether the node has
 * children and whether it is expanded, and night mode tints visible icons.
 */
package app.adapter;

import android.annotation.SuppressLint;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.vellelor.iReader.dj.zhdu.R;
import com.torbedor.iReader.JNI.parser.ChapterItem;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.cache.VolleyLoader;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.tools.Util;

import tree.TreeNode;

import java.util.ArrayList;

public class TreeAdapter extends BaseListAdapter {

	/**
	 * Stored here but not read by any code in this class.
	 */
	private ChapterItem selectedChapter;

	public TreeAdapter(ArrayList treeNodes, ChapterItem selectedChapter) {
		// A text colour of 0 is passed on; this adapter sets its colours itself.
		super(treeNodes, 0);
		this.selectedChapter = selectedChapter;
	}

	@Override
	public Object getItem(int i) {
		return super.getItem(i);
	}

	/**
	 * Clears the expanded flag on every node in the list but leaves the list's contents unchanged.
	 */
	public void collapseAll() {
		int count = this.getCount();
		for (int i = 0; i < count; i++) {
			TreeNode tn = (TreeNode) getItem(i);
			if (tn.isExpanded()) {
				tn.setExpanded(false);
			}
		}
	}

	@SuppressLint("InflateParams")
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		TreeViewHolder ch = null;

		if (convertView == null) {
			convertView = inflater.inflate(R.layout.tree_line, null);

			ch = new TreeViewHolder();
			TextView tv = (TextView) convertView.findViewById(R.id.group_title_id);
			ch.title = tv;

			ImageView indicator = (ImageView) convertView.findViewById(android.support.v4.R.id.icon);
			ch.icon = indicator;

			ImageView divider = (ImageView) convertView.findViewById(R.id.item_div);
			ch.divider = divider;
			// The divider gets alpha 255 × 0.1 = 25 in the top byte, added to a fixed RGB value.
			float alpha = 0.1F;
			divider.setBackgroundColor(((int) (255 * alpha) << 24) + 5789784);

			// The tag is set only when a row is inflated; recycled rows already carry their
			// holder.
			convertView.setTag(ch);
		} else {
			ch = (TreeViewHolder) convertView.getTag();
		}

		TreeNode node = (TreeNode) this.getItem(position);
		int level = node.mLevel;

		// One indent step equals the width of the tree_less bitmap. With a 20 px bitmap, level 2
		// gets 40 px of left padding.
		int indent = VolleyLoader.getInstance().get(APP.getAppContext(), R.drawable.tree_less).getWidth();
		ch.icon.setPadding(indent * level, ch.icon.getPaddingTop(), 0, ch.icon.getPaddingBottom());
		ch.title.setText(node.mName);

		// A collapsed parent shows tree_less and an expanded parent shows tree_open. A leaf keeps
		// an invisible icon so its title lines up with the others.
		if (node.hasChildren() && !node.isExpanded()) {
			ch.icon.setImageBitmap(VolleyLoader.getInstance().get(APP.getAppContext(), R.drawable.tree_less));
			ch.icon.setVisibility(View.VISIBLE);
		} else if (node.hasChildren() && node.isExpanded()) {
			ch.icon.setImageBitmap(VolleyLoader.getInstance().get(APP.getAppContext(), R.drawable.tree_open));
			ch.icon.setVisibility(View.VISIBLE);
		} else if (!node.hasChildren()) {
			ch.icon.setImageBitmap(VolleyLoader.getInstance().get(APP.getAppContext(), R.drawable.tree_less));
			ch.icon.setVisibility(View.INVISIBLE);
		} else {
			ch.icon.setVisibility(View.VISIBLE);
		}

		// The night tint is applied only to visible icons, and only when night mode is on.
		if (ch.icon.getVisibility() == View.VISIBLE) {
			if (ConfigMgr.getInstance().getGeneralConfig().mEnableNight) {
				ch.icon.setColorFilter(Util.getNightShadowColor());
			}
		}

		return convertView;
	}

	class TreeViewHolder {
		TextView title;
		ImageView icon;
		ImageView divider;
	}

}
