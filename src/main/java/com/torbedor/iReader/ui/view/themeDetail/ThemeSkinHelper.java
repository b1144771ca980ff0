/*
 * Sizes the cards of the skin preview gallery. attach sets a card's width to the gallery's width
 * minus a peek and a gap on each side. bind sets the card's left and right margins by its place in
 * the list, giving the two end cards wider outer margins.
 */
package com.torbedor.iReader.ui.view.themeDetail;

import android.view.View;
import android.view.ViewGroup;

import com.torbedor.iReader.tools.Util;

/**
 * Sizes the cards of the skin preview gallery: each card is narrower than the gallery so its
 * neighbours peek in at the sides, and the first and last cards get an outer margin so that they
 * too can be scrolled to the middle.
 */
public class ThemeSkinHelper {

    /** Width of a neighbour's visible part at each side of the middle card (dp). */
    private static final int PEEK_DP = 48;
    /** Gap between two cards (dp). */
    private static final int GAP_DP = 8;

    /** Makes {@code item} a card of the gallery {@code parent}: its width leaves room for the peeks. */
    public void attach(ViewGroup parent, View item) {
        ViewGroup.LayoutParams params = item.getLayoutParams();
        // Before the gallery is laid out its width is 0, so the screen width is used.
        int width = parent.getWidth() > 0 ? parent.getWidth() : parent.getResources().getDisplayMetrics().widthPixels;
        // If dipToPixel gives 144 for 48 dp and 24 for 8 dp, a 1080 px gallery makes the card 1080
        // - 2 × 168 = 744 px wide.
        params.width = width - 2 * (Util.dipToPixel(parent.getContext(), PEEK_DP) + Util.dipToPixel(parent.getContext(), GAP_DP));
        item.setLayoutParams(params);
    }

    /** Sets the margins of the card {@code skinRoot} at {@code position} of {@code count}. */
    public void bind(ViewGroup skinRoot, int position, int count) {
        // The card's params must be MarginLayoutParams, such as RecyclerView.LayoutParams; any
        // other type makes the cast throw ClassCastException.
        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) skinRoot.getLayoutParams();
        int gap = Util.dipToPixel(skinRoot.getContext(), GAP_DP);
        int edge = Util.dipToPixel(skinRoot.getContext(), PEEK_DP) + 2 * gap;
        // Inner cards get one gap on each side, and the end cards get peek plus two gaps on their
        // outer side. With count 1, both margins are the outer margin.
        params.leftMargin = position == 0 ? edge : gap;
        params.rightMargin = position == count - 1 ? edge : gap;
        skinRoot.setLayoutParams(params);
    }
}
