/*
 * Shows one shelf banner entry, filled from a ShelfBanner on each bind: a cover, a name, a
 * description and up to two tag labels with rounded outlined backgrounds.
 */
package com.torbedor.iReader.bookshelf.ui.shelfBanner;

import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.vellelor.iReader.dj.zhdu.R;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.batch.ui.view.SimpleBookCoverView;
import com.torbedor.iReader.bookshelf.item.ShelfBanner;
import com.torbedor.iReader.tools.Util;

public class ShelfBannerViewHolder extends BannerViewHolder<ShelfBanner> {
    private final int MAX_TAG_COUNT = 2;
    private SimpleBookCoverView coverView;
    private TextView nameText;
    private TextView descText;
    private TextView tag1Text, tag2Text;


    public ShelfBannerViewHolder(View view) {
        super(view);
    }

    @Override
    protected void initView(View view) {
        coverView = view.findViewById(R.id.Id_book_cover_banner);
        nameText = view.findViewById(R.id.Id_name_banner);
        tag1Text = view.findViewById(R.id.Id_tag1);
        tag2Text = view.findViewById(R.id.Id_tag2);
        descText = view.findViewById(R.id.Id_desc_banner);
    }

    @Override
    public void bindData(ShelfBanner data) {
        // A null entry leaves the recycled views showing whatever was bound before.
        if (data != null) {
            Util.setCover(coverView, data.mCoverUrl);
            nameText.setText(data.mBookName);
            descText.setText(data.mBookDesc);
            // Both tags are hidden first so a recycled holder does not keep the tags of its
            // previous item.
            tag1Text.setVisibility(View.GONE);
            tag2Text.setVisibility(View.GONE);
            // Taking the smaller value keeps tag outlines at 1dp or thinner.
            int strokeWidth = Math.min(APP.getResources().getDimensionPixelSize(
                    R.dimen.shape_normal_stroke_width), Util.dipToPixel(APP.getResources(), 1));
            if (data.mTags != null && data.mTags.size() > 0) {
                // Only the first two tags are considered, and each keeps its own slot: an empty
                // first tag with a non-empty second shows only the second label, and a third tag
                // is never shown.
                int maxCount = data.mTags.size() > MAX_TAG_COUNT ? MAX_TAG_COUNT : data.mTags.size();
                for (int i = 0; i < maxCount; i++) {
                    if (!TextUtils.isEmpty(data.mTags.get(i))) {
                        switch (i) {
                            case 0:
                                tag1Text.setVisibility(View.VISIBLE);
                                tag1Text.setText(data.mTags.get(0));
                                // Each slot gets a fresh background on every bind, built from the
                                // stroke width, its own color resource, the corner radius
                                // dimension and white.
                                tag1Text.setBackgroundDrawable(Util.getShapeRoundBg(strokeWidth, APP.getResources().getColor(R.color.color_F6897A), APP.getResources().getDimensionPixelSize(R.dimen.round_corner_radius_2), APP.getResources().getColor(R.color.white)));
                                break;
                            case 1:
                                tag2Text.setVisibility(View.VISIBLE);
                                tag2Text.setText(data.mTags.get(1));
                                tag2Text.setBackgroundDrawable((Util.getShapeRoundBg(strokeWidth, APP.getResources().getColor(R.color.color_79BDF6), APP.getResources().getDimensionPixelSize(R.dimen.round_corner_radius_2), APP.getResources().getColor(R.color.white))));
                                break;
                        }
                    }
                }
            }
        }
    }
}
