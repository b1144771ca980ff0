/*
 * Holds the event ids and page names used for analytics and forwards them to TCAgent. init must
 * run first: it starts the agent with the channel id from Device, turns on uncaught-exception
 * reporting and attaches Android version and brand/model as global key-values. Page tracking is a
 * pair of calls, onPageStart and onPageEnd, given the same page name. The onEvent overloads come
 * in two sets. One set takes a Context from the caller. The other uses APP.getAppContext(), so
 * code without a Context can still report events.
 */
package com.torbedor.iReader.adThird;

import android.app.Application;
import android.content.Context;
import android.os.Build;

import com.tendcloud.tenddata.TCAgent;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.Device;
import com.torbedor.iReader.reject.VersionCode;

import java.util.Map;

public class TDHelper {
    public final static String ALADING_PLATFORM_BOOK="alading_platform_book";
    public final static String BKSTORE_CLICK_BOOK="bkstore_book_click";//书城->点击书籍

    /**
     * Raw event ids that callers pass as eventId; each value is sent to TCAgent unchanged, with no
     * mapping in this class.
     */
    public final static String EVENT_A91="event_A91";
    public final static String EVENT_A93="event_A93";
    public final static String EVENT_E24="event_E24";
    public final static String EVENT_E25="event_E25";
    public final static String EVENT_E26="event_E26";
    public final static String EVENT_E27="event_E27";
//*******************************************************************************************书架详情(page)******************************************************************************************************************
    public final static String BOOK_SHELF_PAGE_NAME = "BookShelfPageName";//书架
    /**
     * Tab click ids for the shelf and the store (see also BKSTORE_CLICK_TAB); the tab can be told
     * apart by passing it as the label argument of onEvent.
     */
    public final static String BKSHELF_CLICK_TAB="bkshelf_show";//点击标签
    public final static String BKSHELF_TO_READING = "";//书架页->阅读页
    public final static String BKSHELF_TO_DEFAULT_SEARCH = "";//书架页->搜索框默认搜索结果页

//***********************************************************************************************搜索页详情(page)****************************************************************************************************************
    public final static String DEFAULT_SEARCH_PAGE_NAME = "DefaultSearchPageName";//默认搜索页event
    public final static String SEARCH_BUTTON_CLICK="search_button_click";//搜索按钮点击
    public final static String HOT_WORDS_CLICK="hot_words_click";//默认搜索页->点击热词
//***********************************************************************************************搜索结果页详情(page)****************************************************************************************************************
    public final static String SEARCH_RESULT_PAGE_NAME = "SearchResultPageName";//搜索结果页
    public final static String SEARCH_RESULT_CLICK_BOOK="result_page_book_click";//搜索结果页->点击书籍
//***********************************************************************************************阅读页详情(page)****************************************************************************************************************
    public final static String READING_PAGE_NAME = "ReadingPageName";//阅读页
//***********************************************************************************************书城详情(page)******************************************************************************************************************
    public final static String BOOK_STORE_PAGE_NAME = "BookStorePageName";//书城
    public final static String BKSTORE_CLICK_TAB="bkstore_show";//点击标签
    public final static String BKSTORE_TO_DEFAULT_SEARCH="";//书城页->搜索框默认搜索结果页

    //***********************************************************************************************书籍详情(page)******************************************************************************************************************
    public final static String BOOK_DETAIL_PAGE_NAME = "BookDetailPageName";//书籍详情
    public final static String BKDETAIL_ADD_TO_SHELF = "";//书籍详情页->加入书架(成功)
    public final static String BKDETAIL_TO_READING = "";//书籍详情页->阅读页
//***********************************************************************************************我的详情(page)******************************************************************************************************************
    public final static String MINE_PAGE_NAME = "MinePageName";//我的
//***********************************************************************************************end******************************************************************************************************************


    public static void init(Application application) {
        //初始化Sdk
        TCAgent.LOG_ON = false;
        // The static LOG_ON flag is switched off before this call, so it is already in place when
        // the agent starts.
        TCAgent.init(application, "", Device.CHANNEL_ID);
        // 开启错误上报
        TCAgent.setReportUncaughtExceptions(true);
        // Attaches two device attributes as global key-values; for example, brand acme and model
        // X1 give Brand_Model = acme_X1. Either key can later be dropped with removeGlobalKV.
        setGlobalKV("AndroidVersion", Build.VERSION.RELEASE);
        setGlobalKV("Brand_Model", Build.BRAND+"_"+Build.MODEL);
    }

    /**
     * Must be matched by onPageEnd with the same pageName, typically one of the *_PAGE_NAME
     * constants above, so the agent can pair the start and end of a page visit.
     */
    public static void onPageStart(Context context, String pageName){
        TCAgent.onPageStart(context, pageName);
    }

    public static void onPageEnd(Context context, String pageName){
        TCAgent.onPageEnd(context, pageName);
    }

    /**
     * Context-taking overloads forward directly; the label and param variants attach a sub-label
     * and an extra key-value map to the same event id.
     */
    public static void onEvent(Context context, String eventId) {
        TCAgent.onEvent(context, eventId);
    }

    public static void onEvent(Context context, String eventId, String label) {
        TCAgent.onEvent(context, eventId, label);
    }

    public static void onEvent(Context context, String eventId, String label, Map<String, String> param) {
        TCAgent.onEvent(context, eventId, label, param);
    }
    /**
     * The context-free overloads below all pass APP.getAppContext() in place of a caller-supplied
     * Context and otherwise mirror the Context-taking ones.
     */
    @VersionCode(17101456)
    public static void onEvent(String eventId) {
        TCAgent.onEvent(APP.getAppContext(), eventId);
    }
    @VersionCode(17101456)
    public static void onEvent(String eventId, String label) {
        TCAgent.onEvent(APP.getAppContext(), eventId, label);
    }
    /**
     * Supplies its own label string so the map can go through the four-argument TCAgent call,
     * which has no label-free form taking a map.
     */
    @VersionCode(17101456)
    public static void onEvent(String eventId, Map<String, String> param) {
        TCAgent.onEvent(APP.getAppContext(), eventId, "", param);
    }
    @VersionCode(17101456)
    public static void onEvent(String eventId, String label, Map<String, String> param) {
        TCAgent.onEvent(APP.getAppContext(), eventId, label, param);
    }
    //**********************************************************************************************定制属性*******************************************************************************************
    @VersionCode(17101456)
    public static void setGlobalKV(String key, Object value) {
        // The value is typed Object, so any type is forwarded as given; init uses it only for two
        // strings.
        TCAgent.setGlobalKV(key, value);
    }

    @VersionCode(17101456)
    public static void removeGlobalKV(String key) {
        // Drops a key previously set with setGlobalKV, such as the two attributes added in init.
        TCAgent.removeGlobalKV(key);
    }
}
