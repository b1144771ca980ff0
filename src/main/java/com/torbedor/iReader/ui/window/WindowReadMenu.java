/*
 * Builds the reading menu's bottom panel, a progress panel above a grid of menu items, plus a
 * floating idea entrance, and drives a jump reminder view supplied from outside. Progress settings
 * and listeners may come before or after build: each setter stores its value and also pushes it to
 * the live view if there is one, and build replays what was stored. Seeks and previous/next clicks
 * update mCurProgress and show the reminder, whose text comes from the layout core and progress
 * panel; closing hides it. The animing flag marks an open or close animation in progress.
 */
package com.torbedor.iReader.ui.window;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Space;
import android.widget.TextView;

import com.vellelor.iReader.dj.zhdu.R;
import com.torbedor.iReader.JNI.runtime.LayoutCore;
import com.torbedor.iReader.View.box.listener.ListenerSeekBtnClick;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.extension.pop.item.MenuItem;
import com.torbedor.iReader.ui.extension.view.listener.ListenerChangeSeek;

import java.util.ArrayList;
import java.util.Locale;

/**
 * 阅读页菜单：顶部标题栏（由子类放入）、底部的阅读进度和菜单项，以及写想法入口和跳转提示框。
 * <p>
 * 进度在 {@link #initWindowReadProgress} 之后可用；拖动进度条或点上一章/下一章时显示跳转提示框，
 * 提示框上的恢复按钮（tag "Reset"）和上一章/下一章一样交给 {@link #setPreNextClickListener}。
 */
@SuppressLint("ViewConstructor")
public class WindowReadMenu extends WindowMenu_Bar {

    /** 菜单项每行的个数 */
    private static final int COLUMNS = 4;
    /**
     * Delay in milliseconds after the enter animation starts before animing is cleared.
     */
    private static final int ENTER_ANIMATION_TIME = 400;

    protected int mBookId;
    protected boolean mIsOnlineBook;
    protected boolean mIsNotCover;
    protected boolean mIsGiftSwitchOn;
    /** 写想法入口 */
    protected ImageView mIdeaEntranceView;
    /** 动画进行中为 true，此时不再响应新的打开/关闭动画 */
    protected boolean animing;

    /** 按页显示进度时的最大页、最小页和当前页 */
    public int mMaxValue;
    public int mMinValue;
    public int mCurProgress;

    /**
     * Read once by buildMenuGrid, so changes after build are not shown.
     */
    private ArrayList<MenuItem> mMenus;
    private IWindowMenu mWindowMenu;
    private boolean mNightChecked;
    private TextView mNightItemText;

    /**
     * Progress settings are kept so build can apply them when initWindowReadProgress ran first.
     */
    private LayoutCore mCore;
    private boolean mShowByPage;
    private int mProgressMin;
    /**
     * One step per click until initWindowReadProgress sets another value.
     */
    private int mProgressStep = 1;
    /**
     * Until this is true the progress panel stays hidden.
     */
    private boolean mProgressInited;
    private ReadProgressPanel mProgressPanel;
    private ListenerChangeSeek mListenerChangeSeek;
    private ListenerSeekBtnClick mListenerSeekBtnClick;
    private View.OnClickListener mPreNextListener;
    private View.OnClickListener mIdeaListener;
    /**
     * Visibility asked for before the entrance view exists is applied in build.
     */
    private int mIdeaVisibility = View.VISIBLE;

    private View mJumpRemindView;
    private ImageView mJumpResetView;
    private TextView mJumpChapterText;
    private TextView mJumpPercentText;

    public WindowReadMenu(Activity activity) {
        super(activity);
    }

    public WindowReadMenu(Activity activity, AttributeSet attrs) {
        super(activity, attrs);
    }

    public WindowReadMenu(Activity activity, AttributeSet attrs, int defStyle) {
        super(activity, attrs, defStyle);
    }

    /** 菜单项，需在 build 之前设置 */
    public void setMenus(ArrayList<MenuItem> menus) {
        mMenus = menus;
    }

    public void setIWindowMenu(IWindowMenu listener) {
        mWindowMenu = listener;
    }

    /** 按页显示时的范围和当前页 */
    public void setProgress(int max, int min, int cur) {
        // Stored so applyProgressInit can reapply them; a live panel gets them at once.
        mMaxValue = max;
        mMinValue = min;
        mCurProgress = cur;
        if (mProgressPanel != null) {
            mProgressPanel.setRange(max, min, cur);
        }
    }

    /**
     * 初始化进度
     *
     * @param core       排版核心
     * @param showByPage true 按页显示，false 按全书百分比
     * @param min        按页显示时的最小页
     * @param step       减/加按钮一次移动的页数（双页时为 2）
     */
    public void initWindowReadProgress(LayoutCore core, boolean showByPage, int min, int step) {
        mCore = core;
        mShowByPage = showByPage;
        mProgressMin = min;
        mProgressStep = step;
        mProgressInited = true;
        // If build has already run, the hidden panel is shown and configured now; otherwise build
        // does it.
        if (mProgressPanel != null) {
            mProgressPanel.setVisibility(View.VISIBLE);
            applyProgressInit();
        }
    }

    public void setListenerChangeSeek(ListenerChangeSeek listener) {
        mListenerChangeSeek = listener;
    }

    public void setListenerSeekBtnClick(ListenerSeekBtnClick listener) {
        mListenerSeekBtnClick = listener;
        // A panel built earlier gets the listener now; otherwise build passes the stored one.
        if (mProgressPanel != null) {
            mProgressPanel.setListenerSeekBtnClick(listener);
        }
    }

    /** 上一章、下一章和跳转提示框恢复按钮的点击，按钮 tag 为 "Pre"、"Next"、"Reset" */
    public void setPreNextClickListener(View.OnClickListener listener) {
        mPreNextListener = listener;
        // The reset view exists only after setReadJumpRemind; until then the listener is stored
        // and attached there.
        if (mJumpResetView != null) {
            mJumpResetView.setOnClickListener(listener);
        }
    }

    public void setIdeaOnClickListener(View.OnClickListener listener) {
        mIdeaListener = listener;
        if (mIdeaEntranceView != null) {
            mIdeaEntranceView.setOnClickListener(listener);
        }
    }

    public void setIdeaEntranceVisibility(int visibility) {
        mIdeaVisibility = visibility;
        if (mIdeaEntranceView != null) {
            mIdeaEntranceView.setVisibility(visibility);
        }
    }

    /** 分页进度，99 表示分页完成或跳转成功 */
    public void onChangeDivideStatus(int status) {
        // The value is read back so mCurProgress follows the panel as paging progresses.
        if (mProgressPanel != null) {
            mProgressPanel.onDivideStatus(status);
            mCurProgress = mProgressPanel.getValue();
        }
        // Runs even with no panel, in which case refreshChapUI returns at once.
        if (status == ReadProgressPanel.DIVIDE_DONE) {
            refreshChapUI();
        }
    }

    /** 翻到新位置后刷新进度和跳转提示框 */
    public void refreshChapUI() {
        if (mProgressPanel == null) {
            return;
        }
        mProgressPanel.refresh();
        mCurProgress = mProgressPanel.getValue();
        // The reminder is updated only if already visible, so turning pages does not pop it up.
        if (mJumpRemindView != null && mJumpRemindView.getVisibility() == View.VISIBLE) {
            showJumpRemind(mCurProgress);
        }
    }

    public void setNightCheck(boolean isChecked) {
        mNightChecked = isChecked;
        if (mNightItemText != null) {
            mNightItemText.setText(nightItemName());
        }
    }

    /**
     * The superclass builds first; then progress panel and menu grid are stacked into one panel
     * added at the bottom, and the idea entrance is placed directly in this layout at the bottom
     * right.
     */
    @Override
    public void build(int id) {
        super.build(id);
        Activity activity = (Activity) getContext();
        LinearLayout panel = WindowPanels.panel(activity);
        mProgressPanel = new ReadProgressPanel(activity);
        mProgressPanel.setOnSeekListener(new ReadProgressPanel.OnSeekListener() {
            @Override
            public void onSeek(View view, float value) {
                // The reminder is shown with the dragged value, truncated to int, before the
                // listener is told.
                mCurProgress = (int) value;
                showJumpRemind(mCurProgress);
                if (mListenerChangeSeek != null) {
                    mListenerChangeSeek.onChangeSeek(view, value);
                }
            }
        });
        mProgressPanel.setListenerSeekBtnClick(mListenerSeekBtnClick);
        mProgressPanel.setPreNextListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mPreNextListener != null) {
                    mPreNextListener.onClick(v);
                }
                // -1 makes showJumpRemind re-read the position after the listener has moved it.
                showJumpRemind(-1);
            }
        });
        // 进度在 initWindowReadProgress 之后才显示
        if (mProgressInited) {
            applyProgressInit();
        } else {
            mProgressPanel.setVisibility(View.GONE);
        }
        panel.addView(mProgressPanel);
        panel.addView(buildMenuGrid());
        addButtom(panel, 0);

        mIdeaEntranceView = new ImageView(activity);
        mIdeaEntranceView.setImageDrawable(getIdeaEntranceDrawable());
        mIdeaEntranceView.setVisibility(mIdeaVisibility);
        mIdeaEntranceView.setOnClickListener(mIdeaListener);
        Util.setContentDesc(mIdeaEntranceView, "idea_entrance");
        int size = Util.dipToPixel(activity, 48);
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(size, size);
        lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        lp.rightMargin = Util.dipToPixel(activity, 16);
        addView(mIdeaEntranceView, lp);
        // 入口停在底部面板上方，面板高度在布局后才知道
        mButtomLayout.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop,
                                       int oldRight, int oldBottom) {
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) mIdeaEntranceView.getLayoutParams();
                int margin = bottom - top + Util.dipToPixel(getContext(), 16);
                if (params.bottomMargin != margin) {
                    params.bottomMargin = margin;
                    mIdeaEntranceView.setLayoutParams(params);
                }
            }
        });
    }

    private void applyProgressInit() {
        mProgressPanel.init(mCore, mShowByPage, mProgressMin, mProgressStep);
        // The page range is reapplied only in page mode once a max has been set; a max of 0 keeps
        // the range from init.
        if (mShowByPage && mMaxValue > 0) {
            mProgressPanel.setRange(mMaxValue, mMinValue, mCurProgress);
        }
        mCurProgress = mProgressPanel.getValue();
    }

    private View buildMenuGrid() {
        LinearLayout grid = new LinearLayout(getContext());
        grid.setOrientation(LinearLayout.VERTICAL);
        // Without menus an empty grid is returned.
        if (mMenus == null) {
            return grid;
        }
        LinearLayout row = null;
        for (int i = 0; i < mMenus.size(); i++) {
            // A new row starts every COLUMNS items, e.g. 10 items give rows of 4, 4 and 2, and the
            // padding loop below fills the last row with two Space views.
            if (i % COLUMNS == 0) {
                row = WindowPanels.row(getContext());
                grid.addView(row);
            }
            final MenuItem item = mMenus.get(i);
            // The MenuItem itself becomes the button's tag.
            TextView view = WindowPanels.button(getContext(), item.mName, item, null);
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mWindowMenu != null) {
                        mWindowMenu.onClickItem(item, v);
                    }
                }
            });
            view.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    if (mWindowMenu != null) {
                        mWindowMenu.onLongClickItem(item, v);
                    }
                    // The long click is consumed only when a listener exists.
                    return mWindowMenu != null;
                }
            });
            // The view id is the item's position in the list.
            view.setId(i);
            if (isNightItem(item)) {
                // Kept so setNightCheck can relabel it later.
                mNightItemText = view;
                view.setText(nightItemName());
            }
            WindowPanels.addWeighted(row, view);
        }
        // 最后一行补齐空位，保持各列宽度一致
        while (row != null && row.getChildCount() < COLUMNS) {
            WindowPanels.addWeighted(row, new Space(getContext()));
        }
        return grid;
    }

    /** 日/夜间切换项（id 14） */
    private static boolean isNightItem(MenuItem item) {
        return item.mId == 14;
    }

    private String nightItemName() {
        return mNightChecked ? "日间" : "夜间";
    }

    /** 写想法入口的图标：圆形底色随夜间模式变化 */
    public Drawable getIdeaEntranceDrawable() {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setShape(GradientDrawable.OVAL);
        // Night mode is read from the global config at call time, so the icon must be fetched
        // again to follow a change.
        boolean night = ConfigMgr.getInstance().getGeneralConfig().mEnableNight;
        drawable.setColor(night ? Color.parseColor("#FF555555") : getResources().getColor(R.color.reader_menu_bg));
        drawable.setStroke(Util.dipToPixel(getContext(), 1), getResources().getColor(R.color.reader_menu_text));
        return drawable;
    }

    /**
     * 跳转提示框：显示跳转后的章节和进度，恢复按钮回到跳转前的位置
     */
    public void setReadJumpRemind(View view, ImageView resetView, TextView chapterName, TextView percentView) {
        mJumpRemindView = view;
        mJumpResetView = resetView;
        mJumpChapterText = chapterName;
        mJumpPercentText = percentView;
        if (resetView != null) {
            // The tag lets the shared listener tell Reset apart from Pre and Next.
            resetView.setTag("Reset");
            resetView.setOnClickListener(mPreNextListener);
        }
    }

    /** value 为进度条上的值，小于 0 时从排版核心读出 */
    private void showJumpRemind(int value) {
        if (mJumpRemindView == null) {
            return;
        }
        // For a negative value the panel is refreshed first so the value read reflects the new
        // position.
        if (value < 0 && mProgressPanel != null) {
            mProgressPanel.refresh();
            value = mProgressPanel.getValue();
        }
        if (mJumpChapterText != null && mCore != null) {
            mJumpChapterText.setText(mCore.getChapterNameCur());
        }
        if (mJumpPercentText != null) {
            if (mShowByPage) {
                // Page mode prints value over max, e.g. 12/240; otherwise value is divided by
                // PERCENT_MAX, so half of PERCENT_MAX shows 50.00%.
                int max = mProgressPanel == null ? mMaxValue : mProgressPanel.getMax();
                mJumpPercentText.setText(value + "/" + max);
            } else {
                mJumpPercentText.setText(String.format(Locale.getDefault(), "%.2f%%",
                        value * 100f / ReadProgressPanel.PERCENT_MAX));
            }
        }
        mJumpRemindView.setVisibility(View.VISIBLE);
    }

    @Override
    public void onEnterAnimation() {
        animing = true;
        super.onEnterAnimation();
        // animing stays true for ENTER_ANIMATION_TIME after the enter animation starts.
        postDelayed(new Runnable() {
            @Override
            public void run() {
                animing = false;
            }
        }, ENTER_ANIMATION_TIME);
    }

    @Override
    public void onCloseAnimation() {
        // Cleared in onClosed rather than by a timer.
        animing = true;
        super.onCloseAnimation();
    }

    @Override
    protected void onClosed() {
        // Clearing the flag and hiding the reminder keeps neither state past the close.
        animing = false;
        if (mJumpRemindView != null) {
            mJumpRemindView.setVisibility(View.GONE);
        }
    }

}
