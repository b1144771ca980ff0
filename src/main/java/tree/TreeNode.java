/*
 * One table-of-contents entry: a name and a level, a child list that is never null and that
 * callers fill directly, and a fold flag. The flag starts collapsed and changes only through
 * setExpanded.
 */
package tree;

import java.util.ArrayList;
import java.util.List;

/** A node of a table-of-contents tree: a name at a level, with children that can be folded. */
public class TreeNode {
	public String mName;
	public int mLevel;
	public final List<TreeNode> mChildren = new ArrayList<TreeNode>();
	private boolean expanded;

	public boolean hasChildren() {
		return !mChildren.isEmpty();
	}

	public boolean isExpanded() {
		return expanded;
	}

	public void setExpanded(boolean expanded) {
		this.expanded = expanded;
	}
}
