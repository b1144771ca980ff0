/*
 * Builds, places and drives the long-press popup menu that appears over selected reading text. The
 * menu offers highlight colours, line or erase, note, copy, error report, share and a dictionary
 * panel. The constructor records the selection and sets the shared dictionary install status;
 * build inflates the layout and routes every button through clickHandler, which reports an
 * OnHighlightClickListener menu id. setParams adds a one-shot layout listener that waits for
 * dictReady, which a DictTranslateWordListener callback sets after setDictText. The listener then
 * sizes the window for the dictionary content, places it above, below or in the middle of the
 * selection, clamps it sideways and plays popAnimation. Call setListener, setShowRubber,
 * setPaintColor and setDictListener before build, and call setParams and setDictText after it.
 */
package com.torbedor.iReader.ui.window;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.DecelerateInterpolator;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.vellelor.iReader.dj.zhdu.R;
import com.torbedor.iReader.DB.SPHelperTemp;
import com.torbedor.iReader.Platform.Collection.behavior.BEvent;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.dict.DictParaphrasisInfo;
import com.torbedor.iReader.dict.DictWrapper;
import com.torbedor.iReader.dict.TranslateWordListener;
import com.torbedor.iReader.fileDownload.FileDownloadConfig;
import com.torbedor.iReader.fileDownload.FileDownloadManager;
import com.torbedor.iReader.guide.DictHighlightLinearLayout;
import com.torbedor.iReader.plugin.PluginFactory;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.plugin.PluginUtil;
import com.torbedor.iReader.plugin.PluginManager2;
import com.torbedor.iReader.plugin.DictPlugin;
import com.torbedor.iReader.read.Core.Class.TwoPointF;
import com.torbedor.iReader.task.TaskMgr;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.tools.StringUtils;
import com.torbedor.iReader.tools.NotchUtil;

/**
 * 长按菜单
 */
@SuppressLint("ViewConstructor")
public class WindowReadHighlight extends AbsWindow {

    /**
     * Bar height in dp; the constructor and setParams use the same literal 60 for the collapsed
     * menu height.
     */
    private static final int MENU_HEIGHT_DP = 60;
    private static final int MAX_WIDTH_PX = 1000;
    private static final int MIN_SPACE_PX = 400;

    // 画线颜色
    private static final int COLOR_ORANGE = -36352;
    /**
     * paintColor is matched against these four values by switch statements; any other value falls
     * through to the orange branch.
     */
    private static final int COLOR_GREEN = -11093194;
    private static final int COLOR_BLUE = -12408335;
    private static final int COLOR_PURPLE = -6004769;

    /**
     * Values of position: 0 places the menu above the selection, 1 below it, 2 centred vertically;
     * setParams assigns them as literals and updateAnimation compares against them.
     */
    public static final int SHOW_WINDOW_POS_TOP = 0;
    public static final int SHOW_WINDOW_POS_BOTTOM = 1;
    public static final int SHOW_WINDOW_POS_MIDDLE = 2;

    /**
     * Tags stored on baiduView and baikeView so that the dictClickListener supplied through
     * setDictListener can tell which button was tapped by reading getTag.
     */
    public static final int DICT_YD_FLAG = 5;
    public static final int DICT_BAIKE_FLAG = 3;
    public static final int DICT_ICIBA_FLAG = 4;

    /**
     * Results of checkDictInstallStatus; build reads them to decide which dictionary buttons and
     * markers are visible.
     */
    public static final int DICT_STATUS_INSTALLED = 4; // 词典已安装
    public static final int DICT_STATUS_INSTALLED_OLD = 3; // 旧版词典已安装
    public static final int DICT_STATUS_UNINSTALL = 1; // 词典未安装
    public static final int DICT_STATUS_UPDATE = 2; // 词典有更新
    /**
     * Static, so it is shared by all instances; each construction overwrites it before that
     * instance's build reads it.
     */
    public static int mInstallDictStatus;
    /**
     * Selection corners: mPoint1.y drives placement above, mPoint2.y placement below, and the
     * midpoint of the two x values sets the horizontal centre.
     */
    private TwoPointF selection;

    // layout
    private View menuView;
    private View spareView;
    private ImageView panView;
    private HorizontalScrollView iconScrollView;
    private View shadowLeftView;
    private View shadowRightView;
    // color
    private ImageView colorSelectorView;
    private RelativeLayout colorLayout;
    private ImageView orangeView, greenView, blueView, purpleView;
    /**
     * Current highlight colour, one of the COLOR_ values; set through setPaintColor before build,
     * or by a swatch tap in clickHandler.
     */
    private int paintColor;
    // icon
    private TextView lineClearView;
    private TextView noteView;
    private TextView copyView;
    private TextView errorView;
    private TextView shareView;
    // dict
    private RelativeLayout dictContainer;
    private View dictPointView;
    private TextView dictView;
    private TextView baikeView;

    private DictHighlightLinearLayout midLayout;
    private int width;// 以对话框宽度为参数
    /**
     * Always the 60dp bar height in pixels, set by the constructor; setParams also reads it for
     * its provisional windowY.
     */
    private int height;
    /**
     * Placement code (0, 1 or 2) passed to midLayout and used to pick popAnimation; setParams
     * overwrites it after measuring.
     */
    private int position;
    private boolean showError;
    /**
     * Initial margins used by build; setParams later replaces the layout params with
     * windowX/windowY.
     */
    private int topMargin;
    private int leftMargin;
    /**
     * Set only by the seven-argument constructor; makes the line button report MENU_ID_COLOR_LINE
     * instead of a colour id.
     */
    private boolean lineMode;
    /**
     * True while the guide scroll animation runs; onInterceptTouchEvent and onTouchEvent swallow
     * touches while it is set.
     */
    private boolean interceptTouch;
    /**
     * Rubber mode turns the line button into a clear button reporting MENU_ID_RUBBER, hides
     * panView and shows the colour selector.
     */
    private boolean rubberMode;
    // dict
    private TextView baiduView;
    private TextView dictTitleView;
    private ScrollView dictScrollView;
    private View dictByView;
    private TextView dictTextView;
    /**
     * Gate for the layout listener registered by setParams: measurement and placement happen only
     * after this becomes true.
     */
    private boolean dictReady;
    private View dictSearchView;
    private LinearLayout dictLayout;

    // size
    private int windowX;
    private int windowY;
    private int windowWidth;
    private int windowHeight;// 推荐的DialogWindow高度

    private OnHighlightClickListener clickListener;
    private View.OnClickListener dictClickListener;

    /**
     * Chosen by updateAnimation from position; started on menuView when setParams makes it
     * visible.
     */
    private Animation popAnimation;

    private boolean dictGuideShown;

    public WindowReadHighlight(Context context, TwoPointF rect, int x, int y, int width, int height, int position,
                               boolean acceptAD, boolean showError) {
        // Delegates to the main constructor with the caller's showError.
        this(context, rect, x, y, width, height, position, showError);
    }

    public WindowReadHighlight(Context context, TwoPointF rect, int x, int y, int width, int height, int position) {
        // The error item stays available, and lineMode is switched on after delegation so the line
        // button reports MENU_ID_COLOR_LINE.
        this(context, rect, x, y, width, height, position, true);
        lineMode = true;
    }

    public WindowReadHighlight(Context context, TwoPointF rect, int x, int y, int width, int height, int position,
                               boolean showError) {
        // Records the selection and the initial left margin, and fixes the bar height. It runs
        // checkDictInstallStatus, which sets the shared status that build reads.
        super(context);
        selection = rect;

        leftMargin = x;
        this.width = width;
        this.height = Util.dipToPixel(APP.getAppContext(), 60);
        // Starts the bar half its height below the selection's first point; e.g. with a 120 px bar
        // and mPoint1.y of 300, topMargin is 360.
        topMargin = (int) (rect.mPoint1.y + this.height / 2);
        this.position = position;
        checkDictInstallStatus();

        this.showError = showError;
    }

    @Override
    protected boolean contains(float x, float y) {
        // Hit test against menuView's bounds in its parent's coordinates; onTouchEvent uses it to
        // swallow only touches on the menu during the guide.
        Rect rect = new Rect(menuView.getLeft(), menuView.getTop(), menuView.getRight(), menuView.getBottom());
        if (rect.contains((int) x, (int) y)) {
            return true;
        }
        return false;
    }

    @Override
    public void build(int type) {
        // Inflates the menu, finds its views, configures the dictionary and colour UI from the
        // setter state, wires clicks and attaches the menu. dictClickListener, rubberMode and
        // paintColor must already be set when this runs.
        super.build(type);
        // Default pop animation; updateAnimation replaces it once position is known.
        popAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.anim_dict_pop_open_top);
        popAnimation.setDuration(300);
        disableAnimation();
        menuView = inflate(getContext(), R.layout.read_highlight_menu, null);
        // Kept invisible until setParams has measured the dictionary content and placed the
        // window, which then makes it visible.
        menuView.setVisibility(View.INVISIBLE);

        int w = width;
        int h = height;
        // Initial size is the constructor width by the bar height, at the constructor margins.
        RelativeLayout.LayoutParams rllp = new RelativeLayout.LayoutParams(w, h);
        rllp.leftMargin = leftMargin;
        rllp.topMargin = topMargin;
        menuView.setLayoutParams(rllp);

        panView = (ImageView) menuView.findViewById(R.id.tex_read_highlight_pan);
        iconScrollView = (HorizontalScrollView) menuView.findViewById(R.id.highlight_icon_scroll_layout);
        shadowLeftView = menuView.findViewById(R.id.scroll_shadow_left);
        shadowRightView = menuView.findViewById(R.id.scroll_shadow_right);
        colorSelectorView = (ImageView) menuView.findViewById(R.id.highlight_color_selector);
        colorLayout = (RelativeLayout) menuView.findViewById(R.id.color_layout);
        orangeView = (ImageView) menuView.findViewById(R.id.tex_read_highlight_orange);
        greenView = (ImageView) menuView.findViewById(R.id.tex_read_highlight_green);
        blueView = (ImageView) menuView.findViewById(R.id.tex_read_highlight_blue);
        purpleView = (ImageView) menuView.findViewById(R.id.tex_read_highlight_purple);
        lineClearView = (TextView) menuView.findViewById(R.id.tex_read_highlight_line_clear);
        noteView = (TextView) menuView.findViewById(R.id.tex_read_highlight_note);
        copyView = (TextView) menuView.findViewById(R.id.tex_read_highlight_copy);
        errorView = (TextView) menuView.findViewById(R.id.tex_read_highlight_err);
        shareView = (TextView) menuView.findViewById(R.id.tex_read_highlight_share);
        dictContainer = (RelativeLayout) menuView.findViewById(R.id.tex_read_highlight_dict_layout);
        dictPointView = menuView.findViewById(R.id.tex_read_highlight_dict_point);
        dictView = (TextView) menuView.findViewById(R.id.tex_read_highlight_dict);
        baikeView = (TextView) menuView.findViewById(R.id.tex_read_highlight_baike);

        midLayout = (DictHighlightLinearLayout) menuView.findViewById(R.id.layout_read_hight_mid);

        dictScrollView = (ScrollView) menuView.findViewById(R.id.dict_scroll);
        dictLayout = (LinearLayout) menuView.findViewById(R.id.layout_dict);
        dictTitleView = (TextView) menuView.findViewById(R.id.dict_title);

        dictSearchView = menuView.findViewById(R.id.dict_search_rl);
        baiduView = (TextView) menuView.findViewById(R.id.dict_baidu);

        dictByView = menuView.findViewById(R.id.dict_by);
        dictTextView = (TextView) dictByView.findViewById(R.id.dict_text);

        // An empty listener makes dictByView clickable, so taps on it are consumed there rather
        // than reaching views behind it.
        dictByView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
            }
        });

        // 分享/笔记
        Resources res = getResources();
        Drawable shareDrawable = res.getDrawable(R.drawable.icon_hignlight_share);
        // Compound drawables need explicit bounds; both icons are drawn as 15dp squares.
        int padding = Util.dipToPixel(getContext(), 15);
        shareDrawable.setBounds(0, 0, padding, padding);
        shareView.setCompoundDrawables(shareDrawable, null, null, null);

        Drawable noteDrawable = res.getDrawable(R.drawable.icon_hignlight_idea);
        noteDrawable.setBounds(0, 0, padding, padding);
        noteView.setCompoundDrawables(noteDrawable, null, null, null);
        // midLayout receives the selection here, and later the position and left offset from
        // updateAnimation and setParams.
        midLayout.setTwoPointF(selection);
        // Empty listener so taps on the search row are consumed by it.
        dictSearchView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
            }
        });

        baiduView.setText(R.string.high_line_dict_baidu);
        // Tags let dictClickListener distinguish the two buttons; the listener is attached only if
        // setDictListener was called before build.
        baiduView.setTag(DICT_YD_FLAG);
        baikeView.setTag(DICT_BAIKE_FLAG);
        if (dictClickListener != null) {
            baiduView.setOnClickListener(dictClickListener);
            baikeView.setOnClickListener(dictClickListener);
        }
        if (!rubberMode) {
            lineClearView.setText(APP.getString(R.string.read_line));
        }
        // 先默认划线模式
        if (rubberMode) {
            lineClearView.setText(APP.getString(R.string.read_clear));
            panView.setVisibility(View.GONE);
        } else {
            lineClearView.setText(APP.getString(R.string.read_line));
        }
        // Installed: hide the dictionary entry and show baiduView, and record feature task 1.
        // Update or old version: show the entry with its point marker and baiduView. Not
        // installed: show the entry only.
        if (mInstallDictStatus == DICT_STATUS_INSTALLED) {
            TaskMgr.getInstance().addFeatureTask(1);
            dictContainer.setVisibility(View.GONE);
            dictView.setVisibility(View.GONE);
            dictPointView.setVisibility(View.GONE);
            baiduView.setVisibility(View.VISIBLE);
        } else if (mInstallDictStatus == DICT_STATUS_UPDATE || mInstallDictStatus == DICT_STATUS_INSTALLED_OLD) {
            dictContainer.setVisibility(View.VISIBLE);
            dictView.setVisibility(View.VISIBLE);
            dictPointView.setVisibility(View.VISIBLE);
            baiduView.setVisibility(View.VISIBLE);
        } else {
            dictContainer.setVisibility(View.VISIBLE);
            dictView.setVisibility(View.VISIBLE);
            dictPointView.setVisibility(View.GONE);
            baiduView.setVisibility(View.GONE);
        }
        // Sets the edge shadows for the icon row's current width.
        setupScrollShadow();
        // 根据当前画线颜色来设置初始图标
        updateColorIcon();
        // Applies the constructor's position to midLayout and popAnimation.
        updateAnimation();
        panView.setOnClickListener(clickHandler);
        colorSelectorView.setOnClickListener(clickHandler);
        orangeView.setOnClickListener(clickHandler);
        greenView.setOnClickListener(clickHandler);
        blueView.setOnClickListener(clickHandler);
        purpleView.setOnClickListener(clickHandler);
        lineClearView.setOnClickListener(clickHandler);
        dictContainer.setOnClickListener(clickHandler);
        noteView.setOnClickListener(clickHandler);
        copyView.setOnClickListener(clickHandler);
        errorView.setOnClickListener(clickHandler);
        shareView.setOnClickListener(clickHandler);

        // Only after the menu is attached and laid out does the posted guide code below see real
        // widths.
        addRoot(menuView);
        if (!showError) {
            errorView.setVisibility(View.GONE);
        }
        // Plays the one-time scroll hint unless the guideHighlight preference is already set.
        showGuideAnimation();
    }

    public void setDictGuide(boolean show) {
        // Passing false records the dictionary guide as seen in preferences.
        if (!show) {
            SPHelperTemp.getInstance().setBoolean("guideDict", true);
        }
        dictGuideShown = show;
    }

    public void setDictListener(View.OnClickListener listener) {
        dictClickListener = listener;
    }

    public void setParams(int x, int y, int w, int h, TwoPointF rect, int maxW, int maxH, int position, int offsetY,
                            int minSpace) {
        // Clears the readiness flag so placement waits for a DictTranslateWordListener callback
        // started by setDictText.
        dictReady = false;
        windowX = x;
        windowWidth = w;
        windowHeight = Util.dipToPixel(APP.getAppContext(), 60);
        float tempWindowY = rect.mPoint1.y + height / 2;
        // Provisional y half a bar below mPoint1.y if that lies within 0..maxH, otherwise the
        // centred value; e.g. maxH 1920 and windowHeight 120 give 900.
        windowY = (int) ((tempWindowY >= 0 && tempWindowY <= maxH) ? tempWindowY : (maxH - windowHeight) >> 1);
        this.position = position;

        final ViewTreeObserver observer = dictLayout.getViewTreeObserver();
        observer.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

            @Override
            public void onGlobalLayout() {
                // Layout passes before the translation result arrives are ignored, and the
                // listener stays registered.
                if (!dictReady) {
                    return;
                }
                // Removed on the first ready pass so placement runs once per setParams call.
                observer.removeGlobalOnLayoutListener(this);
                // Posting with zero delay runs the measurement on a later message-loop turn, after
                // the current layout pass has set dictLayout's height.
                IreaderApplication.getInstance().getHandler().postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        // Content is capped at 140dp; taller content gets a fixed-height
                        // dictScrollView and scrolls inside it.
                        int dictHeightLimit = Util.dipToPixel(getContext(), 140);
                        int addHeight;
                        if (dictLayout.getHeight() > dictHeightLimit) {
                            LinearLayout.LayoutParams rllp = new LinearLayout.LayoutParams(windowWidth, dictHeightLimit);
                            rllp.height = dictHeightLimit;
                            dictScrollView.setLayoutParams(rllp);
                            dictScrollView.invalidate();
                            addHeight = dictHeightLimit;
                            // Total height is bar plus capped content plus search row plus
                            // attribution row.
                            windowHeight = windowHeight + addHeight + dictSearchView.getHeight() + dictByView.getHeight();
                        } else {
                            // When the scroll view is not visible, no content height is added and
                            // the window stays at bar height.
                            addHeight = dictScrollView.getVisibility() == View.VISIBLE ? dictLayout.getHeight() + dictSearchView.getHeight() + dictByView.getHeight() : 0;
                            windowHeight = windowHeight + addHeight;
                        }

                        // A window wider than maxW shrinks to maxW - minSpace.
                        windowWidth = windowWidth > maxW ? (maxW - minSpace) : windowWidth;
                        // Tries above the selection first. E.g. mPoint1.y 900, windowHeight 400,
                        // minSpace 100 and offsetY 50: 500 > 150, so windowY = 450 and position 0.
                        float tempWindowY = rect.mPoint1.y - windowHeight;
                        if (tempWindowY > minSpace + offsetY) {
                            windowY = (int) (tempWindowY - offsetY);
                            WindowReadHighlight.this.position = 0;
                        } else {
                            // Below is chosen when mPoint2.y plus windowHeight still ends above
                            // maxH - minSpace - offsetY; windowY then works out to mPoint2.y +
                            // offsetY.
                            tempWindowY = maxH - minSpace - offsetY;
                            float tempY = rect.mPoint2.y + windowHeight;
                            if (tempWindowY > tempY) {
                                windowY = (int) (tempY - windowHeight + offsetY);
                                WindowReadHighlight.this.position = 1;
                            } else {
                                // Neither side fits, so the window is centred vertically and
                                // position becomes 2.
                                windowY = (maxH - windowHeight) / 2;
                                WindowReadHighlight.this.position = 2;
                            }
                        }

                        // A non-positive y is pushed down to 10dp, or to the notch height if that
                        // is larger on notched screens.
                        if (windowY <= 0) {
                            int defaultY = Util.dipToPixel2(getContext(), 10);
                            windowY = NotchUtil.isNotchScreen ? Math.max(defaultY, NotchUtil.notchHeight) : defaultY;
                        }
                        // Centres on the selection's horizontal midpoint; e.g. x 100 to 500 with
                        // width 600 gives 300 - 300 = 0, which the clamp below raises to
                        // leftPadding.
                        float tempWindowX = rect.mPoint1.x + (rect.mPoint2.x - rect.mPoint1.x) / 2;
                        windowX = (int) (tempWindowX - windowWidth / 2);

                        // Both side paddings are 5dp plus the NotchUtil padding; windowX is
                        // clamped between leftPadding and maxW - windowWidth - rightPadding.
                        int leftPadding = Util.dipToPixel(getContext(), 5);
                        leftPadding += NotchUtil.getNotchPadding()[0];
                        int rightPadding = Util.dipToPixel(getContext(), 5);
                        rightPadding += NotchUtil.getNotchPadding()[0];
                        int maxX = (maxW - windowWidth - rightPadding);
                        if (windowX < leftPadding) {
                            windowX = leftPadding;
                        } else if (windowX > maxX) {
                            windowX = maxX;
                        }
                        // midLayout is told the final left edge.
                        midLayout.setParamsLeft(windowX);
                        // Re-picks popAnimation for the newly chosen position before it is started
                        // below.
                        updateAnimation();
                        RelativeLayout.LayoutParams rllp = new RelativeLayout.LayoutParams(windowWidth, windowHeight);
                        rllp.leftMargin = windowX;
                        rllp.topMargin = windowY;
                        if (menuView != null) {
                            menuView.setLayoutParams(rllp);
                            menuView.setVisibility(View.VISIBLE);
                            menuView.startAnimation(popAnimation);
                        }
                    }
                }, 0);
            }
        });
    }

    public void setDictText(String title) {
        // Uses the plugin_dict2 dictionary when its manager reports it installed; otherwise passes
        // null so the DictWrapper path is used.
        PluginManager2 pm = (PluginManager2) PluginFactory.createPlugin("plugin_dict2");
        PluginRely.IDict dict = null;
        if (pm != null && pm.isInstall(0, false)) {
            dict = pm.getDict();
        }
        setDictText(title, dict);
    }

    public void setDictText(String title, PluginRely.IDict dict) {
        // Attribution text and baiduView label depend on which translation source is used.
        String supportBy = dict == null ? PluginRely.getAppContext().getString(R.string.high_line_dict_by) : dict.translateSupportBy();
        baiduView.setText(dict == null ? R.string.high_line_dict_baidu : R.string.yd_more_translate);
        DictTranslateWordListener listener = new DictTranslateWordListener(title);
        // isCiBa is true on the DictWrapper path, which makes addCCMeanViews leave out the
        // per-meaning example words.
        listener.setIsCiBa(dict == null);
        listener.setSupportBy(supportBy);
        if (dict == null) {
            DictWrapper.translateWord(title, listener);
        } else {
            dict.translateWord(title, listener);
        }
    }

    public void setListener(OnHighlightClickListener listener) {
        clickListener = listener;
    }

    public void setShowRubber(boolean showRubber) {
        // Read by build, so it must be set before build.
        rubberMode = showRubber;
    }

    public void setPaintColor(int color) {
        // Read by build through updateColorIcon, so set it before build; swatch taps later
        // overwrite it.
        paintColor = color;
    }

    private void updateAnimation() {
        // Position 0 (menu above) opens from the bottom, position 1 (menu below) opens from the
        // top, and any other value keeps the current animation.
        midLayout.setPosition(position);
        if (position == 0) {
            popAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.anim_dict_pop_open_bottom);
            popAnimation.setDuration(300);
        } else if (position == 1) {
            popAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.anim_dict_pop_open_top);
            popAnimation.setDuration(300);
        }
    }

    private void updateColorIcon() {
        // The colour selector icon is shown only in rubber mode and shows the current colour; an
        // unknown colour uses the default label, which falls through to the orange case.
        if (rubberMode) {
            colorSelectorView.setVisibility(View.VISIBLE);
            switch (paintColor) {
                default:
                case COLOR_ORANGE:
                    colorSelectorView.setImageResource(R.drawable.highlight_color_orange);
                    break;
                case COLOR_GREEN:
                    colorSelectorView.setImageResource(R.drawable.highlight_color_green);
                    break;
                case COLOR_BLUE:
                    colorSelectorView.setImageResource(R.drawable.highlight_color_blue);
                    break;
                case COLOR_PURPLE:
                    colorSelectorView.setImageResource(R.drawable.highlight_color_purple);
                    break;
            }
        } else {
            colorSelectorView.setVisibility(View.GONE);
        }
    }

    private void updateColorBackground() {
        // Resets all four swatch backgrounds, then marks only the current colour with the white
        // background.
        orangeView.setBackgroundResource(R.drawable.img_color_btn_blank_bg_selector);
        greenView.setBackgroundResource(R.drawable.img_color_btn_blank_bg_selector);
        blueView.setBackgroundResource(R.drawable.img_color_btn_blank_bg_selector);
        purpleView.setBackgroundResource(R.drawable.img_color_btn_blank_bg_selector);
        switch (paintColor) {
            default:
            case COLOR_ORANGE:
                orangeView.setBackgroundResource(R.drawable.img_color_white);
                break;
            case COLOR_GREEN:
                greenView.setBackgroundResource(R.drawable.img_color_white);
                break;
            case COLOR_BLUE:
                blueView.setBackgroundResource(R.drawable.img_color_white);
                break;
            case COLOR_PURPLE:
                purpleView.setBackgroundResource(R.drawable.img_color_white);
                break;
        }
    }

    /**
     * Shared handler for every menu button: maps the view id to a menu id and reports it to
     * clickListener. The pan button and unknown ids report 0 (MENU_ID_PAN). setListener must have
     * been called before the first tap.
     */
    private View.OnClickListener clickHandler = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            int id = v.getId();
            int menuId = 0;
            if (id == R.id.tex_read_highlight_pan) {

            } else if (id == R.id.highlight_color_selector) {
                // Opens the swatches without notifying the listener.
                updateColorBackground();
                animateColorSelector();
                return;
            } else if (id == R.id.tex_read_highlight_orange) {
                paintColor = COLOR_ORANGE;
                updateColorBackground();
                menuId = OnHighlightClickListener.MENU_ID_COLOR_ORGANGE;
            } else if (id == R.id.tex_read_highlight_green) {
                paintColor = COLOR_GREEN;
                updateColorBackground();
                menuId = OnHighlightClickListener.MENU_ID_COLOR_GREEN;
            } else if (id == R.id.tex_read_highlight_blue) {
                paintColor = COLOR_BLUE;
                updateColorBackground();
                menuId = OnHighlightClickListener.MENU_ID_COLOR_BLUE;
            } else if (id == R.id.tex_read_highlight_purple) {
                paintColor = COLOR_PURPLE;
                updateColorBackground();
                menuId = OnHighlightClickListener.MENU_ID_COLOR_PURPLE;
            } else if (id == R.id.tex_read_highlight_line_clear) {
                if (rubberMode) {
                    menuId = OnHighlightClickListener.MENU_ID_RUBBER;
                } else if (lineMode) {
                    menuId = OnHighlightClickListener.MENU_ID_COLOR_LINE;
                } else {
                    switch (paintColor) {
                        default:
                        case COLOR_ORANGE:
                            menuId = OnHighlightClickListener.MENU_ID_COLOR_ORGANGE;
                            break;
                        case COLOR_GREEN:
                            menuId = OnHighlightClickListener.MENU_ID_COLOR_GREEN;
                            break;
                        case COLOR_BLUE:
                            menuId = OnHighlightClickListener.MENU_ID_COLOR_BLUE;
                            break;
                        case COLOR_PURPLE:
                            menuId = OnHighlightClickListener.MENU_ID_COLOR_PURPLE;
                            break;
                    }
                }
            } else if (id == R.id.tex_read_highlight_note) {
                menuId = OnHighlightClickListener.MENU_ID_NOTE;
            } else if (id == R.id.tex_read_highlight_copy) {
                menuId = OnHighlightClickListener.MENU_ID_COPY;
            } else if (id == R.id.tex_read_highlight_err) {
                menuId = OnHighlightClickListener.MENU_ID_ERROR;
            } else if (id == R.id.tex_read_highlight_share) {
                menuId = OnHighlightClickListener.MENU_ID_SHARE;
            } else if (id == R.id.tex_read_highlight_dict_layout) {
                menuId = OnHighlightClickListener.MENU_ID_DICT;
            }
            // Every path except the colour selector reaches this call.
            clickListener.onClick(menuId);
        }
    };

    private void animateColorSelector() {
        // Replaces the selector icon with the four swatches. Orange fades in and the other three
        // slide in from the left one slot apart, while the icon row slides from four slots left
        // over 400ms. The swatch starts are staggered by the row animation's progress.
        colorSelectorView.setVisibility(View.GONE);
        colorLayout.setVisibility(View.VISIBLE);
        orangeView.setVisibility(View.VISIBLE);
        greenView.setVisibility(View.INVISIBLE);
        blueView.setVisibility(View.INVISIBLE);
        purpleView.setVisibility(View.INVISIBLE);
        setupScrollShadow();
        final long duration = 100;
        final DecelerateInterpolator interpolator = new DecelerateInterpolator();
        // One slot is a swatch diameter plus its left margin; e.g. 30 px + 10 px gives 40 px, so
        // the row starts 160 px left.
        float offset = APP.getResources().getDimensionPixelSize(R.dimen.highlight_color_diameter) +
                APP.getResources().getDimensionPixelSize(R.dimen.highlight_color_margin_left);
        // 各颜色动画是否已开始
        final boolean[] started = {false, false, false, false};
        final ObjectAnimator alphaAnimator = ObjectAnimator.ofFloat(orangeView, "alpha", 0f, 1f);
        alphaAnimator.setInterpolator(interpolator);
        alphaAnimator.setDuration(duration);
        final ObjectAnimator greenAnimator = ObjectAnimator.ofFloat(greenView, "translationX", -offset, 0f);
        greenAnimator.setInterpolator(interpolator);
        greenAnimator.setDuration(duration);
        final ObjectAnimator blueAnimator = ObjectAnimator.ofFloat(blueView, "translationX", -offset, 0f);
        blueAnimator.setInterpolator(interpolator);
        blueAnimator.setDuration(duration);
        final ObjectAnimator purpleAnimator = ObjectAnimator.ofFloat(purpleView, "translationX", -offset, 0f);
        purpleAnimator.setInterpolator(interpolator);
        purpleAnimator.setDuration(duration);
        ObjectAnimator lineClearAnimator = ObjectAnimator.ofFloat(lineClearView, "translationX", -offset * 4, 0f);
        ObjectAnimator copyAnimator = ObjectAnimator.ofFloat(copyView, "translationX", -offset * 4, 0f);
        ObjectAnimator errorAnimator = ObjectAnimator.ofFloat(errorView, "translationX", -offset * 4, 0f);
        final AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.setDuration(400);
        animatorSet.setInterpolator(interpolator);
        // Dictionary and baike buttons join the row animation only when visible, so hidden views
        // are not animated.
        AnimatorSet.Builder builder = animatorSet.play(lineClearAnimator).with(copyAnimator);
        if (dictContainer.getVisibility() == View.VISIBLE) {
            builder.with(ObjectAnimator.ofFloat(dictContainer, "translationX", -offset * 4, 0f));
        }
        if (baikeView.getVisibility() == View.VISIBLE) {
            builder.with(ObjectAnimator.ofFloat(baikeView, "translationX", -offset * 4, 0f));
        }
        builder.with(errorAnimator);

        // The else-if chain starts at most one swatch per frame. Orange starts on the first
        // update; green, blue and purple start once the fraction passes 0.25, 0.5 and 0.75.
        lineClearAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float percent = animation.getAnimatedFraction();
                if (!started[0]) {
                    started[0] = true;
                    alphaAnimator.start();
                    orangeView.setVisibility(View.VISIBLE);
                } else if (!started[1] && percent > 0.25) {
                    started[1] = true;
                    greenAnimator.start();
                    greenView.setVisibility(View.VISIBLE);
                } else if (!started[2] && percent > 0.5) {
                    started[2] = true;
                    blueAnimator.start();
                    blueView.setVisibility(View.VISIBLE);
                } else if (!started[3] && percent > 0.75) {
                    started[3] = true;
                    purpleAnimator.start();
                    purpleView.setVisibility(View.VISIBLE);
                }
            }
        });
        animatorSet.start();
    }

    private void showGuideAnimation() {
        // Teaches that the icon row scrolls. It slides the row left by its overflow and back over
        // one second, and blocks touches meanwhile. The preference is written only when the
        // animation ends.
        interceptTouch = false;
        if (SPHelperTemp.getInstance().getBoolean("guideHighlight", false)) {
            return;
        }
        // Posted so that widths are measured before use; this expects lineClearView's parent to be
        // a LinearLayout directly inside a HorizontalScrollView.
        lineClearView.post(new Runnable() {
            @Override
            public void run() {
                LinearLayout linearLayout = (LinearLayout) lineClearView.getParent();
                HorizontalScrollView scrollView = (HorizontalScrollView) linearLayout.getParent();
                float offset = linearLayout.getWidth() - scrollView.getWidth();
                // A row that fits needs no hint; the preference stays unset, so the check repeats
                // next time.
                if (offset <= 0) {
                    return;
                }
                Animator animator = ObjectAnimator.ofFloat(linearLayout, "translationX", 0f, -offset, 0f);
                animator.setDuration(1000);
                animator.addListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        super.onAnimationEnd(animation);
                        interceptTouch = false;
                        SPHelperTemp.getInstance().setBoolean("guideHighlight", true);
                    }
                });
                animator.start();
                // Set right after start, so touches are blocked until onAnimationEnd clears the
                // flag.
                interceptTouch = true;
            }
        });
    }

    private void setupScrollShadow() {
        // Shows the left shadow once the row has been dragged off its start; returning false lets
        // the scroll view still handle the drag.
        iconScrollView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_MOVE) {
                    if (v.getScrollX() < 1) {
                        shadowLeftView.setVisibility(View.INVISIBLE);
                    } else {
                        shadowLeftView.setVisibility(View.VISIBLE);
                    }
                }
                return false;
            }
        });
        // Posted so the row's width is known. If it can scroll right, only the right shadow shows;
        // otherwise both are removed. Callers rerun this whenever the row's contents change.
        lineClearView.post(new Runnable() {
            @Override
            public void run() {
                if (iconScrollView.canScrollHorizontally(1)) {
                    shadowLeftView.setVisibility(View.INVISIBLE);
                    shadowRightView.setVisibility(View.VISIBLE);
                } else {
                    shadowLeftView.setVisibility(View.GONE);
                    shadowRightView.setVisibility(View.GONE);
                }
            }
        });
    }

    public void hideError() {
        // Guarded because errorView is only assigned in build.
        if (errorView != null) {
            errorView.setVisibility(View.GONE);
        }
    }

    public int[] getNoteLocationOnScreen() {
        // Returns dictSearchView's top-left in window coordinates, as filled in by
        // getLocationInWindow.
        int[] array = new int[2];
        dictSearchView.getLocationInWindow(array);
        return array;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // 引导时拦截Touch事件
        if (interceptTouch) {
            // During the guide, touches on the menu are consumed; touches elsewhere still go to
            // the base window.
            if (contains(event.getX(), event.getY())) {
                return true;
            }
        }
        return super.onTouchEvent(event);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // 引导时拦截Touch事件
        if (interceptTouch) {
            // Intercepting every touch during the guide keeps the buttons from receiving it.
            return true;
        }
        return super.onInterceptTouchEvent(event);
    }

    private void checkDictInstallStatus() {
        // Starts from not installed. If plugin_dict2 is installed with its plugin.meta file, the
        // status is installed; it becomes update when the stored version is lower than the newest,
        // a download task exists and the manager reports an update needed. Otherwise an installed
        // plugin_dict with plugin.meta yields the old-version status when the stored version is
        // lower than the newest, else installed.
        mInstallDictStatus = DICT_STATUS_UNINSTALL;
        double version = 0.0;
        PluginManager2 pm = (PluginManager2) PluginFactory.createPlugin("plugin_dict2");
        if (pm != null && pm.isInstall(0, false) && FILE.isExist(PluginUtil.getPlugDir("plugin_dict2") + "plugin.meta")) {
            mInstallDictStatus = DICT_STATUS_INSTALLED;
            // The stored value is read as float and widened to double for the comparison.
            version = SPHelperTemp.getInstance().getFloat("plugin_dict2_version", 0);
            double newVersion = PluginUtil.getPluginNewestVersion("plugin_dict2");
            if (version < newVersion) {
                String path = FileDownloadConfig.getDownloadFullPath("plugin_dict2");
                if (FileDownloadManager.getInstance().getTask(path) != null) {
                    if (pm.isNeedUpdate(newVersion)) {
                        mInstallDictStatus = DICT_STATUS_UPDATE;
                    }
                }
            }
        }

        if (mInstallDictStatus == DICT_STATUS_UNINSTALL) {//考虑当前的旧版本
            DictPlugin plugin = (DictPlugin) PluginFactory.createPlugin("plugin_dict");
            if (plugin != null && FILE.isExist(PluginUtil.getPlugDir("plugin_dict") + "plugin.meta")
                    && plugin.isInstall(0, false)) {
                // The legacy path compares the plugin_dict2 version key, not one of its own.
                double oldVersion = SPHelperTemp.getInstance().getFloat("plugin_dict2_version", 0);
                double newVersion = PluginUtil.getPluginNewestVersion("plugin_dict2");
                if (oldVersion < newVersion) {
                    mInstallDictStatus = DICT_STATUS_INSTALLED_OLD;
                } else {//历史文件未知，如果已安装DICT插件，则新版本默认为已安装
                    mInstallDictStatus = DICT_STATUS_INSTALLED;
                }
            }
        }

        // Only the not-installed status marks content as ready; setParams later clears the flag
        // again.
        if (DICT_STATUS_UNINSTALL == mInstallDictStatus) {
            dictReady = true;
        } else {
            dictReady = false;
        }
    }

    /**
     * Receives a translation for title and fills dictLayout with item views. Every callback path
     * ends with dictReady true. Views are added or a relayout is requested so that the setParams
     * layout listener can size and show the menu.
     */
    public class DictTranslateWordListener implements TranslateWordListener {

        private String title;
        private String supportBy;
        private boolean isCiBa;

        public DictTranslateWordListener(String title) {
            this.title = title;
        }

        public void setSupportBy(String name) {
            supportBy = name;
        }

        public void setIsCiBa(boolean flag) {
            isCiBa = flag;
        }

        @Override
        public void TranslateOk(DictParaphrasisInfo info) {
            // No result still unblocks placement: marks ready and requests a layout pass so the
            // listener fires with no content.
            if (info == null) {
                dictReady = true;
                dictContainer.requestLayout();
                return;
            } else
                BEvent.event("auto_exp", 1);
            // Uses the mCCInfos array when present; otherwise uses the single mCCInfo if it has
            // spells.
            if (info.mCCInfos != null) {
                for (int i = 0; i < info.mCCInfos.length; i++) {
                    DictParaphrasisInfo.CCMeanInfo ccMeanInfo = info.mCCInfos[i];
                    if (ccMeanInfo != null) {
                        addCCMeanViews(ccMeanInfo);
                    }
                }
            } else {
                if (info.mCCInfo != null && info.mCCInfo.mSpells != null) {
                    addCCMeanViews(info.mCCInfo);
                }
            }
            if (info.mYbsInfos != null) {
                // A horizontally tiled divider separates the mCCInfo items from the mYbsInfos
                // items when mCCInfo had spells.
                if (info.mCCInfo != null && info.mCCInfo.mSpells != null) {
                    //添加分割线
                    Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.dict_h_line);
                    BitmapDrawable bd = new BitmapDrawable(bitmap);
                    bd.setTileModeX(Shader.TileMode.REPEAT);
                    bd.setDither(true);

                    LinearLayout.LayoutParams lineLp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1);
                    lineLp.topMargin = Util.dipToPixel(getContext(), 5);
                    lineLp.bottomMargin = Util.dipToPixel(getContext(), 5);
                    lineLp.leftMargin = Util.dipToPixel(getContext(), 12);
                    lineLp.rightMargin = Util.dipToPixel(getContext(), 12);

                    View lineView = new View(getContext());
                    lineView.setBackgroundDrawable(bd);
                    lineView.setLayoutParams(lineLp);
                    dictLayout.addView(lineView, lineLp);
                }
                // Any English character in title gets the English icon on each item.
                boolean isEng = (StringUtils.getEnglishCharCount(title) > 0);
                for (DictParaphrasisInfo.DictYbsInfo ybsInfo : info.mYbsInfos) {
                    View view = inflate(getContext(), R.layout.read_highlight_dict_item, null);
                    TextView v = (TextView) view.findViewById(R.id.dict_pron);
                    StringBuilder pron = new StringBuilder();
                    StringBuilder con = new StringBuilder();
                    // Builds the pronunciation line; e.g. mDjFy "a" and mKkFy "b" give "UK：[a]
                    // US：[b]".
                    if (!TextUtils.isEmpty(ybsInfo.mDjFy)) {
                        pron.append("UK：[" + ybsInfo.mDjFy + "]").append(" ");
                    }
                    if (!TextUtils.isEmpty(ybsInfo.mKkFy)) {
                        pron.append("US：[" + ybsInfo.mKkFy + "]");
                    }
                    if (!TextUtils.isEmpty(ybsInfo.mCoFy)) {
                        pron.append("[" + ybsInfo.mCoFy + "]");
                    }
                    if (info.mBxInfo != null) {
                        // If any word form is present, the forms go on a new line after the
                        // pronunciation.
                        if (!TextUtils.isEmpty(info.mBxInfo.mPast) || !TextUtils.isEmpty(info.mBxInfo.mIng) ||
                                !TextUtils.isEmpty(info.mBxInfo.mDone) || !TextUtils.isEmpty(info.mBxInfo.mThird) ||
                                !TextUtils.isEmpty(info.mBxInfo.mPl)) {
                            pron.append("\n");
                        }
                        if (!TextUtils.isEmpty(info.mBxInfo.mPast)) {
                            pron.append("过去式：" + info.mBxInfo.mPast);
                        }
                        if (!TextUtils.isEmpty(info.mBxInfo.mIng)) {
                            pron.append("进行时：" + info.mBxInfo.mIng);
                        }
                        if (!TextUtils.isEmpty(info.mBxInfo.mDone)) {
                            pron.append("过去分词：" + info.mBxInfo.mDone);
                        }
                        if (!TextUtils.isEmpty(info.mBxInfo.mThird)) {
                            pron.append("第三人称：" + info.mBxInfo.mThird);
                        }
                        if (!TextUtils.isEmpty(info.mBxInfo.mPl)) {
                            pron.append("复数：" + info.mBxInfo.mPl);
                        }
                    }
                    v.setText(pron.toString());
                    // An empty pronunciation line hides its TextView.
                    if (TextUtils.isEmpty(pron.toString())) {
                        v.setVisibility(View.GONE);
                    }
                    // Each mCxsInfo block starts on a new line, mCx gets its own line and mJxs is
                    // joined by full-width semicolons; e.g. mCx "n." with {"a","b"} gives
                    // "n.\na；b".
                    if (ybsInfo.mCxsInfo != null) {
                        for (int i = 0; i < ybsInfo.mCxsInfo.length; i++) {
                            DictParaphrasisInfo.DictCxsInfo dictCxsInfo = ybsInfo.mCxsInfo[i];
                            if (i != 0) {
                                con.append("\n");
                            }
                            if (!TextUtils.isEmpty(dictCxsInfo.mCx)) {
                                con.append(dictCxsInfo.mCx + "\n");
                            }
                            for (int j = 0; j < dictCxsInfo.mJxs.length; j++) {
                                con.append(dictCxsInfo.mJxs[j]);
                                if (j < dictCxsInfo.mJxs.length - 1) {
                                    con.append("；");
                                }
                            }
                        }
                        TextView contentView = (TextView) view.findViewById(R.id.dict_content);
                        contentView.setText(con.toString());
                    }
                    if (isEng) {
                        ImageView imgTextView = (ImageView) view.findViewById(
                                R.id.dict_lang);
                        if (imgTextView != null) {
                            imgTextView.setImageResource(R.drawable.icon_dict_en);
                        }
                    }
                    // Items with neither pronunciation nor content are not added.
                    if (!TextUtils.isEmpty(pron) || !TextUtils.isEmpty(con)) {
                        dictLayout.addView(view);
                    }
                }
            }
            // dictReady is set after the views are added, so the layout pass they cause lets the
            // setParams listener measure them.
            refreshDictView();
            dictReady = true;
        }

        private void refreshDictView() {
            // Shows the title, the scroll view and the attribution text, and sets baikeView's
            // visibility. baikeView is hidden when baiduView's label contains 百科, shown otherwise.
            // The shadows are recomputed because the row's width may have changed.
            if (dictTitleView != null) {
                dictTitleView.setText(title);
            }
            if (dictScrollView != null) {
                dictScrollView.setVisibility(View.VISIBLE);
                dictByView.setVisibility(View.VISIBLE);
                dictTextView.setText(supportBy);
                if (dictTitleView != null) {
                    dictTitleView.setVisibility(View.VISIBLE);
                    if (baikeView != null) {
                        String bdriodText = baiduView.getText().toString();
                        if (bdriodText.contains("百科")) {
                            baikeView.setVisibility(View.GONE);
                        } else {
                            baikeView.setVisibility(View.VISIBLE);
                        }
                        setupScrollShadow();
                    }
                }
            }
        }

        @Override
        public void TranslateOk(View other) {
            // Same null handling as the info callback: mark ready and request layout.
            if (other == null) {
                dictReady = true;
                dictContainer.requestLayout();
                return;
            } else {
                BEvent.event("auto_exp", 1);
            }
            // A ready-made view from the dictionary is added as is.
            dictLayout.addView(other);
            refreshDictView();
            dictReady = true;
        }

        /**
         * Adds one item per spell. The pronunciation shows "[spell] ", and meanings go one per
         * line. Off the CiBa path, each meaning is followed by its mWords entry at the same index
         * as an example line. Labelled lines follow for source, antonym, synonym, usage and
         * sentences; e.g. meanings {"x","y"} with mUsage "u" give "x\ny\n用法：u".
         */
        private void addCCMeanViews(DictParaphrasisInfo.CCMeanInfo ccMeanInfo) {
            if (ccMeanInfo.mSpells == null) {
                return;
            }
            for (int j = 0; j < ccMeanInfo.mSpells.length; j++) {
                DictParaphrasisInfo.CCSpell ccSpell = ccMeanInfo.mSpells[j];
                View view = inflate(getContext(), R.layout.read_highlight_dict_item, null);
                TextView v = (TextView) view.findViewById(R.id.dict_pron);
                if (ccMeanInfo != null && !TextUtils.isEmpty(ccSpell.mSpell)) {
                    v.setText("[" + ccSpell.mSpell + "] ");
                } else {
                    v.setVisibility(View.GONE);
                }
                StringBuilder con = new StringBuilder();

                if (ccSpell.mMeans != null && ccSpell.mMeans.length > 0) {
                    for (int m = 0; m < ccSpell.mMeans.length; m++) {
                        String mean = ccSpell.mMeans[m];
                        if (!TextUtils.isEmpty(mean)) {
                            if (m != 0) {
                                con.append("\n");
                            }
                            con.append(mean);
                            if (!isCiBa) {
                                String ex = ccSpell.mWords[m];
                                if (!TextUtils.isEmpty(ex)) {
                                    con.append("\n");
                                    con.append("例句：");
                                    con.append(ex);
                                }
                            }
                        }
                    }
                }
                if (!TextUtils.isEmpty(ccSpell.mPhrase)) {
                    con.append("\n");
                    con.append("出自：");
                    con.append(ccSpell.mPhrase);

                }
                if (!TextUtils.isEmpty(ccSpell.mAntonym)) {
                    con.append("\n");
                    con.append("反义词：");
                    con.append(ccSpell.mAntonym);
                }
                if (!TextUtils.isEmpty(ccSpell.mSynonym)) {
                    con.append("\n");
                    con.append("同义词：");
                    con.append(ccSpell.mSynonym);
                }
                if (!TextUtils.isEmpty(ccSpell.mUsage)) {
                    con.append("\n");
                    con.append("用法：");
                    con.append(ccSpell.mUsage);
                }
                if (!TextUtils.isEmpty(ccSpell.mSentences)) {
                    con.append("\n");
                    con.append("例句：");
                    con.append(ccSpell.mSentences);
                }
                TextView contentView = (TextView) view.findViewById(R.id.dict_content);
                // An item with no content hides its content TextView but is still added, so the
                // pronunciation line still shows.
                if (TextUtils.isEmpty(con.toString())) {
                    contentView.setVisibility(View.GONE);
                } else {
                    contentView.setText(con.toString());
                }
                dictLayout.addView(view);
            }
        }

        @Override
        public void TranslateError() {
            // Failure also unblocks placement so the menu still appears, and records the event
            // with 0 instead of 1.
            dictReady = true;
            dictContainer.requestLayout();
            BEvent.event("auto_exp", 0);
        }
    }

    /**
     * Menu ids passed to onClick by clickHandler; 0 doubles as the value for unmatched ids.
     */
    public static interface OnHighlightClickListener {

        public static final int MENU_ID_PAN = 0;
        public static final int MENU_ID_COLOR_ORGANGE = 1;
        public static final int MENU_ID_COLOR_GREEN = 2;
        public static final int MENU_ID_COLOR_BLUE = 3;
        public static final int MENU_ID_COLOR_PURPLE = 4;
        /**
         * Reported only in lineMode, when the line button is tapped outside rubber mode.
         */
        public static final int MENU_ID_COLOR_LINE = 11;
        public static final int MENU_ID_RUBBER = 5;
        public static final int MENU_ID_NOTE = 6;
        public static final int MENU_ID_COPY = 7;
        public static final int MENU_ID_ERROR = 8;
        public static final int MENU_ID_SHARE = 9;
        public static final int MENU_ID_DICT = 10;

        public abstract void onClick(int id);
    }

    /**
     * Left empty; the menu animates itself with popAnimation once setParams places it.
     */
    @Override
    public void onEnterAnimation() {

    }

    @Override
    public void onCloseAnimation() {

    }
}
