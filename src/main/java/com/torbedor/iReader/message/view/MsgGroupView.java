/*
 * Builds a message-list row in code. A RelativeLayout places an avatar, a title, a one-line
 * summary and an arrow by sibling rules, and a full-width divider follows it inside this vertical
 * LinearLayout. Every constructor ends in initViews, so the public fields are ready at
 * construction; callers set text on titleView and contentView and call loadAvatar to replace the
 * default icon. The row records no touch position.
 */
package com.torbedor.iReader.message.view;

import android.content.Context;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.vellelor.iReader.dj.zhdu.R;
import com.torbedor.iReader.cache.VolleyLoader;
import com.torbedor.iReader.tools.Util;

import eg.ListLoadBinder;

public class MsgGroupView extends LinearLayout {
    public TextView titleView;
    public AvatarWithPointView avatar;
    public TextView contentView;
    public View divider;
    private static final int avatarSize = (int) Util.dipToPixel4(41.33f);
    private static final int horizontalPadding = Util.dipToPixel2(20);
    private static final int textMargin = Util.dipToPixel2(12);
    private static final int arrowWidth = Util.dipToPixel2(7);
    private static final int arrowHeight = Util.dipToPixel2(12);
    private static final int contentTopMargin = Util.dipToPixel2(4);
    private static final int layoutPadding = Util.dipToPixel2(17);
    /**
     * The 0.75 added before truncation turns a scaled 0.33 into 1 pixel, so the divider stays
     * visible.
     */
    private static final int dividerHeight = (int) (Util.dipToPixel4(0.33f) + 0.75f);

    public MsgGroupView(Context context) {
        this(context, null);
    }

    public MsgGroupView(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MsgGroupView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews(context);
    }

    private void initViews(Context context) {
        // Content RelativeLayout
        RelativeLayout contentLayout = new RelativeLayout(context);
        // Vertical spacing lives inside contentLayout rather than on the outer layout, so the
        // divider added later sits directly under the content with no margin of its own.
        contentLayout.setPadding(0, layoutPadding, 0, layoutPadding);
        contentLayout.setLayoutParams(new RelativeLayout.LayoutParams(
            RelativeLayout.LayoutParams.MATCH_PARENT,
            RelativeLayout.LayoutParams.WRAP_CONTENT));
        contentLayout.setGravity(Gravity.CENTER_VERTICAL);

        // 1. Avatar
        avatar = new AvatarWithPointView(context);
        // The default recommendation icon shows until loadAvatar binds a remote image.
        avatar.setImageResource(R.drawable.icon_msg_notify_recommend);
        avatar.setScaleType(ImageView.ScaleType.CENTER_CROP);
        avatar.setLayoutParams(new RelativeLayout.LayoutParams(avatarSize, avatarSize));
        // RelativeLayout rules find siblings by id. The title is placed RIGHT_OF this id, and the
        // summary sits RIGHT_OF it and BELOW the title's id, so changing either id breaks the
        // placement.
        avatar.setId(R.id.id_iv_avatar);
        contentLayout.addView(avatar);

        // 2. Title
        titleView = new TextView(context);
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
        titleView.setTextColor(0xFF333333);
        // Title and summary are both limited to one line and cut with an ellipsis, which keeps
        // every row the same height whatever the text length.
        titleView.setMaxLines(1);
        titleView.setEllipsize(TextUtils.TruncateAt.END);
        titleView.setId(R.id.id_tv_title);
        titleView.setLayoutParams(new RelativeLayout.LayoutParams(
            RelativeLayout.LayoutParams.WRAP_CONTENT,
            RelativeLayout.LayoutParams.WRAP_CONTENT));
        ((RelativeLayout.LayoutParams) titleView.getLayoutParams()).leftMargin = textMargin;
        ((RelativeLayout.LayoutParams) titleView.getLayoutParams()).rightMargin = textMargin;
        ((RelativeLayout.LayoutParams) titleView.getLayoutParams()).addRule(RelativeLayout.RIGHT_OF, R.id.id_iv_avatar);
        contentLayout.addView(titleView);

        // 3. Content
        contentView = new TextView(context);
        // The summary here is 13 units in 0xFF666666. It is bigger and darker than the 11-unit,
        // 0xFF999999 summary the notification and feedback rows use.
        contentView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13);
        contentView.setTextColor(0xFF666666);
        contentView.setMaxLines(1);
        contentView.setEllipsize(TextUtils.TruncateAt.END);
        contentView.setLayoutParams(new RelativeLayout.LayoutParams(
            RelativeLayout.LayoutParams.WRAP_CONTENT,
            RelativeLayout.LayoutParams.WRAP_CONTENT));
        ((RelativeLayout.LayoutParams) contentView.getLayoutParams()).addRule(RelativeLayout.BELOW, R.id.id_tv_title);
        ((RelativeLayout.LayoutParams) contentView.getLayoutParams()).addRule(RelativeLayout.RIGHT_OF, R.id.id_iv_avatar);
        ((RelativeLayout.LayoutParams) contentView.getLayoutParams()).leftMargin = textMargin;
        ((RelativeLayout.LayoutParams) contentView.getLayoutParams()).rightMargin = textMargin;
        ((RelativeLayout.LayoutParams) contentView.getLayoutParams()).topMargin = contentTopMargin;
        contentView.setId(R.id.id_tv_content);
        contentLayout.addView(contentView);

        // 4. Arrow
        ImageView arrowView = new ImageView(context);
        arrowView.setLayoutParams(new RelativeLayout.LayoutParams(
            arrowWidth, arrowHeight));
        arrowView.setScaleType(ImageView.ScaleType.CENTER);
        // The arrow's rules pin it to the right edge and the vertical center of contentLayout,
        // whatever the height of the text beside it.
        arrowView.setImageBitmap(VolleyLoader.getInstance().get(context, R.drawable.icon_msg_arrow_next));
        ((RelativeLayout.LayoutParams) arrowView.getLayoutParams()).addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        ((RelativeLayout.LayoutParams) arrowView.getLayoutParams()).addRule(RelativeLayout.CENTER_VERTICAL);
        contentLayout.addView(arrowView);

        // 5. Divider
        divider = new View(context);
        divider.setBackgroundColor(0xFFF2F2F2);
        divider.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, dividerHeight));

        // Only horizontal padding is set here; the 17-unit gaps above and below come from
        // contentLayout's own padding.
        setPadding(horizontalPadding, 0, horizontalPadding, 0);
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER_VERTICAL);
        addView(contentLayout);
        addView(divider);
        setBackgroundResource(R.drawable.message_list_item_bg);
    }

    public void loadAvatar (String url) {
        // Requests the image at avatarSize in both dimensions, matching the square the avatar is
        // laid out at.
        ListLoadBinder.bindImage(avatar, url, avatarSize, avatarSize);
    }
}
