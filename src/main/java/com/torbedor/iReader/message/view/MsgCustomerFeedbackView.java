/*
 * Builds one message-list row entirely in code and stacks two parts in this vertical LinearLayout:
 * a horizontal line holding an avatar, a text column and an arrow, and a thin divider below it.
 * Every constructor ends in initViews, so the public fields exist as soon as the view does, and
 * callers set text on them directly. loadAvatar replaces the default icon with a remote image, and
 * setAvatarPointVisible switches the avatar's dot. A touch listener records the latest touch
 * position for getTouchX and getTouchY.
 */
package com.torbedor.iReader.message.view;

import android.content.Context;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.vellelor.iReader.dj.zhdu.R;
import com.torbedor.iReader.cache.VolleyLoader;
import com.torbedor.iReader.tools.Util;

import eg.ListLoadBinder;

public class MsgCustomerFeedbackView extends LinearLayout {
    public TextView titleView;
    public AvatarWithPointView avatar;
    public TextView contentView;
    public View divider;
    private int touchX;
    private int touchY;
    private static final int avatarSize = (int) Util.dipToPixel4(41.33f);
    /**
     * Adding 0.75 before the int cast keeps a sub-pixel divider from vanishing: a scaled value of
     * 0.33 becomes 1.08 and then 1 pixel, and only values under 0.25 still truncate to 0.
     */
    private static final int dividerHeight = (int) (Util.dipToPixel4(0.33f) + 0.75f);
    private static final int horizontalPadding = Util.dipToPixel2(20);
    private static final int contentTopMargin = Util.dipToPixel2(5);
    private static final int dividerTopMargin = Util.dipToPixel2(17);
    private static final int arrowWidth = Util.dipToPixel2(7);
    private static final int arrowHeight = Util.dipToPixel2(12);
    private static final int textPadding = Util.dipToPixel2(12);

    public MsgCustomerFeedbackView(Context context) {
        this(context, null);
    }

    public MsgCustomerFeedbackView(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MsgCustomerFeedbackView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews(context);
        
        // 添加 touch listener 捕获触摸点坐标
        setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // 记录相对于 item view 左上角的坐标
                touchX = (int) event.getX();
                // 记录屏幕坐标
                touchY = (int) event.getRawY();
                // Because the event is not consumed, the view's own pressed state and click
                // handling still run after the position is recorded.
                return false; // 返回 false，不消费事件
            }
        });
    }
    
    private void initViews(Context context) {
        LinearLayout contentLayout = new LinearLayout(context);
        contentLayout.setOrientation(HORIZONTAL);
        contentLayout.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        ((LayoutParams) contentLayout.getLayoutParams()).gravity = Gravity.CENTER_VERTICAL;

        avatar = new AvatarWithPointView(context);
        // This built-in icon shows until loadAvatar binds a remote image.
        avatar.setImageResource(R.drawable.icon_msg_message);
        avatar.setScaleType(ImageView.ScaleType.CENTER_CROP);
        avatar.setLayoutParams(new LayoutParams(avatarSize, avatarSize));

        LinearLayout textLayout = new LinearLayout(context);
        textLayout.setOrientation(VERTICAL);
        textLayout.setPadding(textPadding, 0, textPadding, 0);
        // With weight 1, the text column takes the width the avatar and arrow leave over, so the
        // arrow stays at the right edge and long text is cut with an ellipsis.
        textLayout.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        ((LayoutParams) textLayout.getLayoutParams()).weight = 1;

        titleView = new TextView(context);
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
        titleView.setTextColor(0xFF333333);
        titleView.setMaxLines(1);
        titleView.setEllipsize(TextUtils.TruncateAt.END);
        titleView.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        textLayout.addView(titleView);

        contentView = new TextView(context);
        contentView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 11);
        contentView.setTextColor(0xFF999999);
        contentView.setMaxLines(1);
        contentView.setEllipsize(TextUtils.TruncateAt.END);
        contentView.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        ((LayoutParams) contentView.getLayoutParams()).topMargin = contentTopMargin;
        textLayout.addView(contentView);

        ImageView arrowView = new ImageView(context);
        arrowView.setLayoutParams(new LayoutParams(arrowWidth, arrowHeight));
        // The arrow bitmap comes from VolleyLoader. CENTER scaling draws it unscaled within its
        // arrowWidth by arrowHeight box, and vertical centering lines it up with the taller
        // avatar.
        arrowView.setImageBitmap(VolleyLoader.getInstance().get(context, R.drawable.icon_msg_arrow_next));
        arrowView.setScaleType(ImageView.ScaleType.CENTER);
        ((LayoutParams) arrowView.getLayoutParams()).gravity = Gravity.CENTER_VERTICAL;

        contentLayout.addView(avatar);
        contentLayout.addView(textLayout);
        contentLayout.addView(arrowView);

        divider = new View(context);
        divider.setBackgroundColor(0xFFF2F2F2);
        divider.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, dividerHeight));
        ((LayoutParams) divider.getLayoutParams()).topMargin = dividerTopMargin;

        setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // The top padding equals the divider's top margin, so the gap above the content line
        // matches the gap between it and the divider; with a bottom padding of 0 the divider sits
        // on the row's lower edge.
        setPadding(horizontalPadding, dividerTopMargin, horizontalPadding, 0);
        setOrientation(VERTICAL);
        addView(contentLayout);
        addView(divider);
        setBackgroundResource(R.drawable.message_list_item_bg);
    }

    public int getAvatarSize () {
        return avatarSize;
    }

    /**
     * 获取最后一次触摸的 X 坐标（相对于 item view 左上角）
     */
    public int getTouchX () {
        return touchX;
    }

    /**
     * 获取最后一次触摸的 Y 坐标（屏幕坐标）
     */
    public int getTouchY () {
        return touchY;
    }

    /**
     * Requests the image at avatarSize by avatarSize, the same square the avatar is laid out at
     * and that getAvatarSize reports.
     */
    public void loadAvatar (String url) {
        ListLoadBinder.bindImage(avatar, url, avatarSize,avatarSize);
    }

    /**
     * whether show red point on avatar
     */
    public void setAvatarPointVisible (boolean visible) {
        // avatar is a public field, so the check covers a caller having set it to null.
        if (avatar != null) {
            avatar.setPointVisible(visible);
        }
    }
}
