package com.torbedor.iReader.read.ui;

import android.graphics.Color;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import com.vellelor.iReader.dj.zhdu.R;
import com.torbedor.iReader.JNI.ui.JNIEventCallback;
import com.torbedor.iReader.JNI.ui.JNITokenLoader;
import com.torbedor.iReader.app.DeviceInfor;
import com.torbedor.iReader.app.GlobalObserver;
import com.torbedor.iReader.read.Book.ReadBook;
import com.torbedor.iReader.read.HighLine.TaggingLayout;
import com.torbedor.iReader.read.HighLine.TaggingView;
import com.torbedor.iReader.read.HighLine.TaggingViewExtended;
import com.torbedor.iReader.ui.fragment.base.BaseFragment;
import com.torbedor.iReader.ui.window.WindowSite;
import java.lang.reflect.Field;

public class BookBrowserFragment extends
        BaseFragment<com.torbedor.iReader.ui.presenter.BookBrowserPresenter>
        implements JNIEventCallback, JNITokenLoader, GlobalObserver.EpubFontSwitchObserver,
        ReadUiCallback {

    class ExtraKeys {
        static final String KEY_CALLBACK = "callback";
        static final String KEY_DATA = "data";
        static final String KEY_BEFORE_CLOSE = "before_close";
        static final String KEY_LOCATION = "location";
    }

    public static boolean isDebugMode = false;
    private LinkClickHandler buyHelper;
    public BookView bookView;
    public ReadBook book;


    static class ButtonBrightnessHelper {
        private static Field buttonBrightnessField;

        /**
         * Caches the field after the first successful lookup; failed lookups are not cached and
         * are retried on every call.
         */
        static boolean isButtonBrightnessSupported() {
            if (buttonBrightnessField != null)
                return true;
            try {
                buttonBrightnessField = Class.forName("android.view.WindowManager$LayoutParams")
                        .getField("buttonBrightness");
                return true;
            } catch (ClassNotFoundException e) {
                e.printStackTrace();
            } catch (NoSuchFieldException e) {
                e.printStackTrace();
            }
            return false;
        }

        /**
         * Does nothing unless an earlier isButtonBrightnessSupported call found the field.
         */
        static void setButtonBrightness(WindowManager.LayoutParams attributes, float value) {
            if (buttonBrightnessField == null)
                return;
            try {
                buttonBrightnessField.setFloat(attributes, value);
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Shows the note popup in two phases: the view is first attached invisibly so it can measure
     * itself, and the popup is built only in onLoad once the real size is known.
     */
    private final void showExtendedTagging(final String content, final Rect rect) {
        final int padding_h = getResources().getDimensionPixelSize(R.dimen.padding_margin_15);
        final int padding_v = getResources().getDimensionPixelSize(R.dimen.padding_margin_10);
        // The widest the popup body may be: display width minus four horizontal paddings, e.g.
        // 1080 - 4*30 = 960.
        final int maxWidth = DeviceInfor.DisplayWidth(getActivity()) - (padding_h << 2);
        final TaggingViewExtended extendedView = new TaggingViewExtended(getActivity(), content,
                maxWidth, padding_h, padding_v);
        extendedView.setOnClickLinkListener(new TaggingViewExtended.OnClickLinkListener() {
            @Override
            public void onClickLink(String str) {
                // Closes whatever popup is up under the same id used by show below before the link
                // is handled.
                mControl.dissmiss(900000002);
                buyHelper.handleLink(getActivity(), book, str);
            }
        });
        extendedView.setOnLoadListener(new TaggingViewExtended.OnLoadListener() {
            @Override
            public void onLoad(int width, int height) {
                // The view still sits in the activity content view from the measuring pass and
                // must be removed before it can be added to the ScrollView.
                ViewGroup vg = (ViewGroup) extendedView.getParent();
                vg.removeView(extendedView);
                extendedView.setVisibility(View.VISIBLE);

                // Measured width is capped so the popup never exceeds maxWidth.
                width = width > maxWidth ? maxWidth : width;

                final int totalWidth = bookView.getMeasuredWidth();
                final int totalHeight = bookView.getMeasuredHeight();
                final TaggingLayout taggingLayout = new TaggingLayout(getActivity());

                final int contentWidth = width + padding_h * 2;
                int contentHeight = height + padding_v * 2 + taggingLayout.getTriangleHeight();

                int startX, startY;
                int triangleHeight;
                float mWindowPivotY;
                int triangleX;
                // 指向的点
                startX = rect.left + (rect.right - rect.left) / 2 - contentWidth / 2;
                // Places the popup above rect with a 5 px gap.
                startY = rect.top - contentHeight - 5;
                triangleHeight = taggingLayout.getTriangleWidth();
                // 保持弹窗在阅读区域的水平范围内
                if (startX < 0) {
                    startX = padding_h;
                } else if (startX + contentWidth > totalWidth) {
                    startX = totalWidth - contentWidth - padding_h;
                }
                // triangleHeight holds the triangle width here. Offset of the arrow inside the
                // popup so its middle sits on rect's center, e.g. center 200, startX 50, width 20
                // gives 140.
                triangleX = rect.left + (rect.right - rect.left) / 2 - (triangleHeight / 2 + startX);
                taggingLayout.setTriangle(triangleX, true);


                // No room above: use whichever side of rect has more space, clamp the height to
                // it, and let the ScrollView scroll the rest.
                if (startY < 0) {
                    int s1 = rect.top - 5;
                    int s2 = totalHeight - rect.bottom - 5;
                    if (s1 < s2) {
                        startY = rect.bottom;
                        // Pivot 0 grows the popup from its top edge when shown below rect, 1 from
                        // its bottom edge when above.
                        mWindowPivotY = 0;
                        taggingLayout.setTriangle(triangleX, false);
                        contentHeight = s2 <= contentHeight ? s2 : contentHeight;
                    } else {
                        mWindowPivotY = 1;
                        contentHeight = s1 <= contentHeight ? s1 : contentHeight;
                        startY = rect.top - contentHeight;
                    }
                } else {
                    mWindowPivotY = 1;
                }

                ScrollView sv = new ScrollView(getActivity());
                sv.setLayoutParams(new WindowManager.LayoutParams(width, WindowManager.LayoutParams.WRAP_CONTENT));
                sv.addView(extendedView);
                sv.setVerticalScrollBarEnabled(false);
                taggingLayout.addView(sv);
                taggingLayout.setBackgroundColor(Color.TRANSPARENT);
                taggingLayout.setPadding(padding_h, padding_v, padding_h, padding_v);
                WindowSite currentSite = new WindowSite(getActivity().getApplicationContext()
                        , startX, startY, contentWidth, contentHeight);
                currentSite.setWindowPivotY(mWindowPivotY
                        , ((rect.left + (rect.right - rect.left) / 2 - startX) * 1.0f / contentWidth));
                currentSite.setBodyView(taggingLayout);

                mControl.show(900000002, currentSite);
            }
        });
        if (getActivity().getWindow() != null)
            getActivity().addContentView(extendedView, new LinearLayout.LayoutParams(maxWidth
                    , LinearLayout.LayoutParams.WRAP_CONTENT));
        // Invisible so the measuring pass does not flash on screen before onLoad moves it into the
        // popup.
        extendedView.setVisibility(View.INVISIBLE);
        extendedView.load();
    }

    @SuppressWarnings("deprecation")
    private final void showTagging(String content, Rect rect, View.OnClickListener listener) {
        int startX, startY;
        int currentWindowHeight, currentWindowWidth;
        float mWindowPivotY;
        final int totalWidth = bookView.getMeasuredWidth();
        final int totalHeight = bookView.getMeasuredHeight();

        int triangleHeight;

        final int padding_h = getResources().getDimensionPixelSize(R.dimen.padding_margin_15);
        final int padding_v = getResources().getDimensionPixelSize(R.dimen.padding_margin_10);
        final int maxWidth = DeviceInfor.DisplayWidth(getActivity())
                - (padding_h << 2);

        final TaggingLayout taggingLayout = new TaggingLayout(getActivity());
        final TaggingView taggingView = new TaggingView(getActivity().getApplicationContext(),
                content, maxWidth);

        currentWindowWidth = taggingView.mWidth + padding_h * 2;
        currentWindowHeight = taggingView.mHeight + padding_v * 2 + taggingLayout.getTriangleHeight();

        int triangleX;
        // 指向的点
        startX = rect.left + (rect.right - rect.left) / 2 - currentWindowWidth / 2;
        // Places the popup above rect with a 5 px gap.
        startY = rect.top - currentWindowHeight - 5;
        triangleHeight = taggingLayout.getTriangleWidth();
        // 保持弹窗在阅读区域的水平范围内
        if (startX < 0) {
            startX = padding_h;
        } else if (startX + currentWindowWidth > totalWidth) {
            startX = totalWidth - currentWindowWidth - padding_h;
        }
        // Arrow offset inside the popup so its middle points at rect's center.
        triangleX = rect.left + (rect.right - rect.left) / 2 - (triangleHeight / 2 + startX);
        taggingLayout.setTriangle(triangleX, true);

        // No room above: pick the roomier side of rect and clamp the height to it.
        if (startY < 0) {
            int s1 = rect.top - 5;
            int s2 = totalHeight - rect.bottom - 5;
            if (s1 < s2) {
                startY = rect.bottom;
                mWindowPivotY = 0;
                currentWindowHeight = s2 <= currentWindowHeight ? s2
                        : currentWindowHeight;
                taggingLayout.setTriangle(triangleX, false);
            } else {
                mWindowPivotY = 1;
                currentWindowHeight = s1 <= currentWindowHeight ? s1
                        : currentWindowHeight;
                startY = rect.top - currentWindowHeight;
            }
        } else {
            mWindowPivotY = 1;
        }

        ScrollView sv = new ScrollView(getActivity());
        sv.setLayoutParams(new WindowManager.LayoutParams(maxWidth, WindowManager.LayoutParams.WRAP_CONTENT));
        sv.addView(taggingView);
        sv.setVerticalScrollBarEnabled(false);
        taggingLayout.addView(sv);
        taggingLayout.setBackgroundColor(Color.TRANSPARENT);
        taggingLayout.setPadding(padding_h, padding_v, padding_h, padding_v);
        // The listener is optional; without one the text is not clickable.
        if (listener != null)
            taggingView.setOnClickListener(listener);
        WindowSite currentSite = new WindowSite(getActivity().getApplicationContext(), startX, startY, currentWindowWidth,
                currentWindowHeight);
        currentSite.setWindowPivotY(mWindowPivotY
                , ((rect.left + (rect.right - rect.left) / 2 - startX) * 1.0f / currentWindowWidth));
        currentSite.setBodyView(taggingLayout);

        mControl.show(900000002, currentSite);
    }
}
