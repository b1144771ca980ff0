/*
 * Shared string keys and values for the Bundles that the reader, the bookshop and ad modules
 * exchange, plus a few numeric limits. The groups are ad source tags, position ids, Bundle
 * parameter keys, command values stored under the COMMAND key, lifecycle values and refresh
 * timing. Callers such as AdUtil put a command under COMMAND and its arguments under the PARAM_*
 * keys, then read reply values back under PARAM_* keys. The nested ADVideoConst holds the
 * reward-video keys and commands.
 */
package com.torbedor.iReader.module.idriver.ad;

/**
 * Holds only constants; the class has no fields or methods with behaviour.
 */
public class ADConst {
    /**
     * 广点通
     */
    public static final String AD_SOURCE_GDT = "GDT";

    /**
     * 广点通原生
     */
    public static final String AD_SOURCE_GDTYS = "GDTYS";

    /**
     * 穿山甲
     */
    public static final String AD_SOURCE_CSJ = "CSJ";

    /**
     * 挖鸭广告
     */
    public static final String AD_SOURCE_WAYA = "WAYA";

    /**
     * Value put under PARAM_INIT_SOURCE_FROM to mark an init that comes from reading inside the
     * shelf.
     */
    public static final String POSITION_INIT_FROM_BOOK_BROWSER = "BOOK_BROWSER"; //书架内部阅读

    /**
     * Position id for ads inserted between reader pages; AdUtil sends it with the load and show
     * queries.
     */
    public static final String POSITION_ID_PAGES = "PAGES";

    public static final String POSITION_ID_CHAPTEREND = "CHAPTEREND";

    public static final String POSITION_ID_READEND = "READEND";

    public static final String POSITION_ID_SHELF_BOTTOM = "SHELF"; // 书架 banner

    public static final String POSITION_ID_BOOK_STORE_FLOAT = "BOOKSTOREFLOAT"; // 书店浮标广告

    public static final String POSITION_ID_BOOK_DETAIL_CIRCLE = "BOOK_DETAIL_CIRCLE"; // 书籍详情浮标广告
    public static final String POSITION_ID_SHELF_FLOAT = "BOOKSHELFFLOAT"; // 书架浮标广告

    public static final String POSITION_ID_VIDEO = "VIDEO";
    public static final String POSITION_ID_VIDEO_FREE = "VIDEOFREE";
    public static final String POSITION_ID_VIDEO_CARTOON = "VIDEOCARTOON";
    public static final String POSITION_ID_VIDEO_FEE = "VIDEOFEE";
    public static final String POSITION_ID_VIDEO_TING = "VIDEOTING";

    public static final String POSITION_ID_DEFAULT_SEARCH_TOP = "SEARCH_TOP";
    public static final String POSITION_ID_DEFAULT_SEARCH_BOTTOM = "SEARCH_BOTTOM";

    /**
     * Normal splash position; POSITION_SCREEN_TYPE_HOT marks a splash shown on a hot start.
     */
    public static final String POSITION_ID_SCREEN = "SCREEN"; // 开屏 线上普通
    public static final String POSITION_SCREEN_TYPE_HOT = "SCREEN_TYPE_HOT"; // 开屏热启动

    /**
     * Extra key telling whether the splash comes from a hot start rather than a cold one.
     */
    public static final String EXTRA_PARAM_KEY_IS_HOT_START = "is_hot_start";

    public static final String PARAM_INIT_SOURCE_FROM = "init";

    /**
     * Extra key that carries one of the AD_SOURCE_* tags.
     */
    public static final String EXTRA_PARAM_AD_SOURCE = "adSource";

    /**
     * Extra key paired with EXTRA_PARAM_AD_SOURCE.
     */
    public static final String EXTRA_PARAM_AD_VALID = "adSourceValid";

    public static final String COMMAND_REQUEST_TACTIC = "request_tactic"; // 请求 assign 策略

    /**
     * Key for a POSITION_* id. AdUtil.isShowAd treats a missing or empty value here as "show".
     */
    public static final String PARAM_POSITION_ID = "position_id";
    /**
     * Reply key for the page HTML as a byte array, answering COMMAND_GET_HTML.
     */
    public static final String PARAM_HTML = "param_html";
    public static final String PARAM_ACTION = "param_action";
    public static final String PARAM_BOOK_NAME = "book_name";
    public static final String PARAM_BOOK_ID = "book_id";
    public static final String PARAM_AD_KEY = "param_ad_key";

    /**
     * 广告大小宽
     */
    public static final String PARAM_AD_WIDTH = "command_param_ad_width";
    /**
     * 广告大小高
     */
    public static final String PARAM_AD_HEIGHT = "command_param_ad_height";
    /**
     * Has the same value as COMMAND_LIFECYCLE, so the two cannot be told apart by their string.
     */
    public static final String PARAM_LIFECYCLE = "Lifecycle";
    /**
     * Reader flag keys sent with the load and show queries for page ads.
     */
    public static final String PARAM_IS_CHAPTER_LAST_PAGE = "is_chapter_last_page";
    public static final String PARAM_IS_NEXT_FLIP = "is_next_flip";
    public static final String PARAM_IS_PATCH_PAGE = "param_is_patch_page";
    public static final String PARAM_GET_AD_SIZE = "get_ad_size";
    /**
     * Reply key for the boolean answer to COMMAND_IS_LOAD_AD; a reply without it reads as false.
     */
    public static final String PARAM_IS_LOAD_AD = "param_is_load_ad";
    public static final String PARAM_IS_NET_AD = "param_is_net_ad"; // 是否为网络广告
    public static final String PARAM_BACK_COLOR = "back_color";
    public static final String PARAM_BG_IMG = "bg_img";
    public static final String PARAM_USE_BG_IMG = "user_bg_img";
    public static final String PARAM_ENABLE_NIGHT = "enableNight";
    public static final String PARAM_FONT_COLOR = "fontColor";
    public static final String PARAM_THEME_NAME = "theme_name";
    public static final String PARAM_NET_TYPE = "net_type";
    /**
     * Every transact Bundle names its operation under this key, using one of the COMMAND_* values
     * or a LIFECYCLE_* value.
     */
    public static final String COMMAND = "transact_command";
    public static final String COMMAND_IS_LOAD_AD = "is_load_ad";     //查询是否可以加载广告
    public static final String COMMAND_IS_PATCH_PAGE = "is_patch_page";  //是否是缓存 页
    /**
     * Its reply comes back under PARAM_IS_SHOW_AD, whose string differs from this command's.
     */
    public static final String COMMAND_IS_SHOW_AD = "is_show_ad";     //查询广告是否展示
    public static final String COMMAND_GET_HTML = "get_html";     //返回广告Html
    public static final String COMMAND_LIFECYCLE = "Lifecycle";     //广告生命周期
    public static final String COMMAND_SET_AD_KEY = "set_ad_key";     //给广告设置广告key
    public static final String COMMAND_CLICK_AD = "click_ad";     //点击广告
    public static final String COMMAND_INIT_AD_IMGS = "init_ad_imgs";     // 初始化广告素材信息
    public static final String COMMAND_THEME_CHANGE = "theme_change";     // 主题设置
    /**
     * Has the same value as PARAM_REFRESH.
     */
    public static final String COMMAND_REFRESH = "refresh";    // 阅读广告刷新
    public static final String COMMAND_SET_TEXT_COLOR = "set_text_color";
    public static final String COMMAND_SET_AD_MARGIN_TOP = "set_ad_margin_top";  // 设置广告顶部距离 top
    public static final String COMMAND_NET_CONNECTIVITY_CHANGE = "net_connectivity_change"; // 网络状态变化

    /**
     * 间隔时间
     */
    public static final String PARAM_INTERVAL_TIME = "interval_time";

    /**
     * Key for a rest period, kept next to PARAM_INTERVAL_TIME.
     */
    public static final String PARAM_REST_TIME = "rest_time";

    /**
     * 广告显示Banner高度
     */
    public static final String PARAM_BANNER_HEIGHT = "banner_height";
    public static final String PARAM_TT_VIDEO_SKIP_VIEW_SHOW_DELAY = "tt_video_skip_view_show_delay";

    public static final String PARAM_CHAPTER_INDEX = "chapter_index";
    public static final String PARAM_PAGE_INDEX = "page_index";

    /**
     * 页面是否展示
     */
    public static final String PARAM_IS_SHOW_AD = "param_is_show_ad";

    /**
     * Keys for the splash dismiss state and the splash type, which is a POSITION_SCREEN_* value.
     */
    public static final String PARAM_SCREEN_DISMISS_STATUS = "screen_dismiss_status";
    public static final String PARAM_REFRESH = "refresh";
    public static final String PARAM_SCREEN_TYPE = "screen_type";

    // ======================自定义广告相关 START ================
    public static final String COMMAND_PARAM_AD_MARGIN_TOP = "command_param_ad_margin_top";  // 设置广告顶部距离 top

    // ======================自定义广告相关 END ================


    /**
     * 广告生命周期
     */
    public static final String LIFECYCLE_ON_CREATE = "lifecycle_on_create";
    public static final String LIFECYCLE_ON_START = "lifecycle_on_start";
    public static final String LIFECYCLE_ON_RESUME = "lifecycle_on_resume";
    public static final String LIFECYCLE_ON_PAUSE = "lifecycle_on_pause";
    public static final String LIFECYCLE_ON_STOP = "lifecycle_on_stop";
    public static final String LIFECYCLE_ON_DESTROY = "lifecycle_on_destroy";

    /**
     * 轮询广告随机轮数
     */
    public static final int READ_UPDATE_AD_RANDOM_BROUND = 6;
    /**
     * 广告刷新插页起始页
     */
    public static final int READ_UPDATE_AD_MIN_PAGE_COUNT = 3;

    /**
     * 轮询最大刷新间隔
     */
    public static final int INTERVAL_AD_MAX_RELOAD = 120 * 1000;
    /**
     * 轮询最小刷新间隔
     */
    public static final int INTERVAL_AD_MIN_RELOAD = 30 * 1000;


    /**
     * An inner class, but its members are compile-time constants, so ADConst.ADVideoConst.X can be
     * read without any instance.
     */
    public class ADVideoConst {
        /**
         * Broadcast extra keys that carry a video result, a failure or a dismissal.
         */
        public static final String BROADCAST_PARAM = "broadcast_param";
        public static final String BROADCAST_PARAM_FAILED = "broadcast_param_failed";
        public static final String BROADCAST_PARAM_DISMISS = "broadcast_param_dismiss";
        public static final String EVENT_PARAM_POSITION = "position";
        /**
         * Keys that report which position a reward video played for and its result.
         */
        public static final String REWARD_VIDEO_POSITION = "reward_video_position";
        public static final String REWARD_VIDEO_RESULT = "reward_video_result";

        public static final String PARAM_GET_IS_SHOW_VIDEO_TEXT = "param_show_is_video_text";
        public static final String PARAM_GET_IN_NOAD = "param_in_no_ad_time";
        /**
         * Command values for the video flow, passed under COMMAND just like the page-ad commands.
         */
        public static final String COMMAND_GET_VIDEO_DATA = "get_video_data";
        public static final String COMMAND_PRELOAD_VIDEO = "preload_video";     //预加载视频
        public static final String COMMAND_SHOW_VIDEO = "show_video";     //展示视频
        public static final String COMMAND_IS_SHOW_VIDEO = "is_show_video";    //判断是否可以显示视频
        public static final String COMMAND_RETRY_LOAD_VIDEO = "retry_load_video";    //重新加载视频
        public static final String COMMAND_INIT_VIDEO = "init_video";  //视频初始化
        public static final String COMMAND_STOP_SHOW_VIDEO = "stop_show_video";   // 停止展示视频

        public static final String PARAM_IS_SHOW_VIDEO = "param_is_show_video";
        public static final String PARAM_VIDEO = "param_video";
        /**
         * Fee unit key; it pairs with the BOOKTYPE_* values.
         */
        public static final String PARAM_FEE_UNIT = "param_fee_unit";
        /**
         * 书id
         */
        public static final String PARAM_BOOKID = "param_video_bookid";
        /**
         * 广告参数的id
         */
        public static final String PARAM_VIDEO_SETTING_ID = "param_video_setting_id";

        /**
         * Fee-unit values: 10 for a whole book and 20 for a single chapter.
         */
        public static final int BOOKTYPE_FULL = 10;// 全本;
        public static final int BOOKTYPE_CHAP = 20;// 章节
    }


}
