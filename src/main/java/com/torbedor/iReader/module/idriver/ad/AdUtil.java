/*
 * Static helpers that hide the Bundle protocol of the ad module from the reader and the bookshop.
 * Each helper builds a new Bundle, writes an ADConst command and its arguments, and passes it to
 * an IAdView or an AdProxy through transact. Query helpers then read a boolean or a byte array
 * from the reply. A null target makes a helper do nothing, or return false, null or "", except for
 * isShowAd, which returns true when no position is given.
 */
package com.torbedor.iReader.module.idriver.ad;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import com.torbedor.iReader.JNI.ui.JNIHtmlItem;
import com.torbedor.iReader.module.proxy.AdProxy;
import com.torbedor.iReader.module.proxy.ProxyFactory;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.read.Core.RenderConfig;

public class AdUtil {


    /**
     * 获取广告 是否展示
     *
     * @param proxy
     * @param position
     * @return
     */
    public static boolean isShowAd(AdProxy proxy, String position) {
        Bundle bundle = new Bundle();
        bundle.putString(ADConst.PARAM_POSITION_ID, position);
        // Wraps the position in a Bundle and uses the Bundle overload, so both overloads follow
        // the same null rules.
        return isShowAd(proxy, bundle);
    }

    /**
     * 获取广告 是否展示
     *
     * @param proxy
     * @param bundle   可以带入需要的参数信息
     * @return
     */
    public static boolean isShowAd(AdProxy proxy, Bundle bundle) {
        // Without a proxy the answer is always "do not show".
        if (proxy == null) return false;
        // A null Bundle or an empty position returns true without asking the proxy, so showing is
        // the default.
        if (bundle == null || TextUtils.isEmpty(bundle.getString(ADConst.PARAM_POSITION_ID))) return true;
        return proxy.isShowAd(bundle);
    }

    /**
     * 查询是否加载广告  阅读器专用
     *
     * @param iadView
     * @param chapterIndex
     * @param pageIndex
     * @param isChapterLastPage
     * @param isNextFlip
     * @param bookId
     * @return
     */
    public static boolean isLoadAd(IAdView iadView, int chapterIndex, int pageIndex, boolean isChapterLastPage, boolean isNextFlip, String bookId) {
        // The query runs through transact. A null view, a null reply or a reply without the key
        // all give false.
        if (iadView != null) {
            Bundle bundle = new Bundle();
            bundle.putString(ADConst.COMMAND, ADConst.COMMAND_IS_LOAD_AD);
            bundle.putString(ADConst.PARAM_POSITION_ID, ADConst.POSITION_ID_PAGES);
            bundle.putInt(ADConst.PARAM_CHAPTER_INDEX, chapterIndex);
            bundle.putInt(ADConst.PARAM_PAGE_INDEX, pageIndex);
            bundle.putBoolean(ADConst.PARAM_IS_CHAPTER_LAST_PAGE, isChapterLastPage);
            bundle.putBoolean(ADConst.PARAM_IS_NEXT_FLIP, isNextFlip);
            bundle.putString(ADConst.PARAM_BOOK_ID, bookId);
            // The reply replaces the request Bundle; only the PARAM_IS_LOAD_AD flag is read from
            // it.
            bundle = iadView.transact(bundle, null);
            if (bundle != null) {
                return bundle.getBoolean(ADConst.PARAM_IS_LOAD_AD);
            }
        }
        return false;
    }

    /**
     * 调用 广告加载
     *
     * @param iadView
     * @param chapterIndex
     * @param pageIndex
     * @param isChapterLastPage
     * @param isNextFlip
     * @param bookId
     * @param bookName
     */
    public static void loadAd(IAdView iadView, int chapterIndex, int pageIndex, boolean isChapterLastPage, boolean isNextFlip, String bookId, String bookName) {
        // Unlike the queries, loading goes through setExtras and loadAd, not transact, and no
        // COMMAND key is set.
        if (iadView != null) {
            Bundle bundle = new Bundle();
            bundle.putInt(ADConst.PARAM_CHAPTER_INDEX, chapterIndex);
            bundle.putInt(ADConst.PARAM_PAGE_INDEX, pageIndex);
            bundle.putBoolean(ADConst.PARAM_IS_CHAPTER_LAST_PAGE, isChapterLastPage);
            bundle.putBoolean(ADConst.PARAM_IS_NEXT_FLIP, isNextFlip);
            bundle.putString(ADConst.PARAM_BOOK_ID, bookId);
            bundle.putString(ADConst.PARAM_BOOK_NAME, bookName);
            // Extras are set before loadAd so that the load sees this page's chapter, page and
            // book values.
            iadView.setExtras(bundle);
            iadView.loadAd();
        }
    }


    /**
     * 查询广告是否展示  阅读器专用
     *
     * @param iadView
     * @param chapterIndex
     * @param pageIndex
     * @param isChapterLastPage
     * @return
     */
    public static boolean isShowAdInsert(IAdView iadView, int chapterIndex, int pageIndex, boolean isChapterLastPage, boolean isNextFlip, String bookId) {
        if (iadView != null) {
            Bundle bundle = new Bundle();
            bundle.putString(ADConst.COMMAND, ADConst.COMMAND_IS_SHOW_AD);
            bundle.putString(ADConst.PARAM_POSITION_ID, ADConst.POSITION_ID_PAGES);
            bundle.putInt(ADConst.PARAM_CHAPTER_INDEX, chapterIndex);
            bundle.putInt(ADConst.PARAM_PAGE_INDEX, pageIndex);
            bundle.putBoolean(ADConst.PARAM_IS_CHAPTER_LAST_PAGE, isChapterLastPage);
            bundle.putBoolean(ADConst.PARAM_IS_NEXT_FLIP, isNextFlip);
            bundle.putString(ADConst.PARAM_BOOK_ID, bookId);
            // Sends COMMAND_IS_SHOW_AD but reads the answer from PARAM_IS_SHOW_AD, a key with a
            // different string.
            bundle = iadView.transact(bundle, null);
            if (bundle != null) {
                return bundle.getBoolean(ADConst.PARAM_IS_SHOW_AD);
            }
        }
        return false;
    }

    /**
     * 获取 阅读器广告页
     *
     * @param iadView
     * @return
     */
    public static JNIHtmlItem getAdInsertHtml(IAdView iadView) {
        if (iadView != null) {
            Bundle bundle = new Bundle();
            bundle.putString(ADConst.COMMAND, ADConst.COMMAND_GET_HTML);
            bundle = iadView.transact(bundle, null);
            if (bundle != null) {
                // A reply without HTML bytes gives null, the same result as a null view or a null
                // reply.
                byte[] htmlData = bundle.getByteArray(ADConst.PARAM_HTML);
                if (htmlData == null) {
                    return null;
                }
                JNIHtmlItem htmlItem = new JNIHtmlItem();
                // The page is passed as in-memory bytes, so the path is left empty.
                htmlItem.htmlPath = "";
                htmlItem.htmlData = htmlData;
                return htmlItem;
            }
        }
        return null;
    }


    /**
     * 设置广告生命周期
     *
     * @param iadView
     * @param param
     */
    public static void setLifecycle(IAdView iadView, String param) {
        if (iadView != null) {
            Bundle bundle = new Bundle();
            // The lifecycle value serves both as the command and as the parameter. For example,
            // LIFECYCLE_ON_RESUME sends COMMAND = "lifecycle_on_resume" and Lifecycle =
            // "lifecycle_on_resume".
            bundle.putString(ADConst.COMMAND, param);
            bundle.putString(ADConst.PARAM_LIFECYCLE, param);
            iadView.transact(bundle, null);
        }
    }

    /**
     * 广告操作状态
     *
     * @param iadView
     * @param action
     */
    public static void clickAd(IAdView iadView, String action) {
        if (iadView != null) {
            Bundle bundle = new Bundle();
            // The action string goes under PARAM_ACTION; the view decides what each action means.
            bundle.putString(ADConst.PARAM_ACTION, action);
            bundle.putString(ADConst.COMMAND, ADConst.COMMAND_CLICK_AD);
            iadView.transact(bundle, null);
        }
    }

    /**
     * 阅读器  开启调用 以初始化 轮询广告素材信息
     *
     * @param adProxy
     */
    public static void initAdRes(AdProxy adProxy) {
        // Unlike the reader helpers, this goes to the proxy and carries no parameters besides the
        // command.
        if (adProxy != null) {
            Bundle bundle = new Bundle();
            bundle.putString(ADConst.COMMAND, ADConst.COMMAND_INIT_AD_IMGS);
            adProxy.transact(bundle, null);
        }
    }

    /**
     * 阅读器  主题设置
     *
     * @param iadView
     */
    public static void onThemeChangeAd(IAdView iadView, String param, RenderConfig rencerConfig) {
        // Nothing is sent unless both the view and the render config are present.
        if (iadView != null && rencerConfig != null) {
            Bundle bundle = new Bundle();
            bundle.putString(ADConst.COMMAND, ADConst.COMMAND_THEME_CHANGE);
            bundle.putString(ADConst.PARAM_THEME_NAME, param);
            bundle.putInt(ADConst.PARAM_BACK_COLOR, rencerConfig.getBgColor());
            bundle.putInt(ADConst.PARAM_FONT_COLOR, rencerConfig.getFontColor());
            bundle.putString(ADConst.PARAM_BG_IMG, rencerConfig.getBgImgPath());
            bundle.putBoolean(ADConst.PARAM_USE_BG_IMG, rencerConfig.isUseBgImgPath());
            // The night flag comes from the global ConfigMgr general config, not from the render
            // config that supplies the other colors.
            bundle.putBoolean(ADConst.PARAM_ENABLE_NIGHT, ConfigMgr.getInstance().getGeneralConfig().mEnableNight);
            iadView.transact(bundle, null);
        }
    }

    /**
     * 书城GUI  主动请求 assign 策略
     *
     * @param adProxy
     */
    public static void requestTactic(AdProxy adProxy) {
        if (adProxy != null) {
            Bundle bundle = new Bundle();
            bundle.putString(ADConst.COMMAND, ADConst.COMMAND_REQUEST_TACTIC);
            adProxy.transact(bundle, null);
        }
    }


    /**
     * 获取广告策略
     *
     * @param adProxy
     */
    public static String getAdStrategy(AdProxy adProxy, String position) {
        // An empty position returns "" without calling the proxy; so does a null proxy.
        if (adProxy != null && !TextUtils.isEmpty(position)) {
            return adProxy.getAdStrategy(position);
        }
        return "";
    }

    /**
     * 三方广告   初始化秒针
     *
     * @param adProxy
     * @param context
     */
    public static void initMiaoZhen(AdProxy adProxy, Context context) {
        if (adProxy != null) {
            // Calls the proxy with an empty string as the second argument.
            adProxy.initMiaoZhen(context, "");
        }
    }


    /**
     * 通知广告网络发生变化
     */
    public static void onNetConnectivityChange(int type) {
        // -1: 无网络
        if (type == -1) return;
        // Unlike the other helpers, this one gets the proxy itself from ProxyFactory on each call.
        // It does nothing if the factory returns null.
        AdProxy adProxy = ProxyFactory.createProxy(AdProxy.class);
        if (adProxy != null) {
            Bundle bundle = new Bundle();
            bundle.putString(ADConst.COMMAND, ADConst.COMMAND_NET_CONNECTIVITY_CHANGE);
            // Every type other than -1 is forwarded unchanged, so the ad side is told only about a
            // usable network.
            bundle.putInt(ADConst.PARAM_NET_TYPE, type);
            adProxy.transact(bundle, null);
        }
    }

    /**
     * 阅读器  是否是 缓存页 [直接读是否有广告 ，会导致 非缓存页 会 view复用 缓存页]
     *
     * @param iadView
     * @param isPatchPageCur
     */
    public static void isPatchPageCur(IAdView iadView, boolean isPatchPageCur) {
        if (iadView != null) {
            Bundle bundle = new Bundle();
            bundle.putString(ADConst.COMMAND, ADConst.COMMAND_IS_PATCH_PAGE);
            // Sends the flag under its own command instead of letting the view infer it, so a
            // normal page does not reuse the view of a cached page.
            bundle.putBoolean(ADConst.PARAM_IS_PATCH_PAGE, isPatchPageCur);
            iadView.transact(bundle, null);
        }
    }


}
