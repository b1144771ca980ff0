/*
 * Builds the HTML for paid-chapter fee pages in the reader, and handles the reader's ad, VIP,
 * audio, share and analytics calls for a BookBrowserFragment view. buildHtmlItem picks a page
 * template from the scroll mode, screen direction and two-page setting. It fills the template with
 * the chapter title and a pre-read excerpt taken from the static orderCache, then
 * buildFeeBottomHtml swaps placeholder words for colors, buttons, prices and show/hide flags.
 * loadChapterPreRead downloads an excerpt, stores its ReadOrder in orderCache and asks the view to
 * reload that fee page, and the reload builds the HTML again. Templates and the chapter list are
 * read lazily and kept in fields across calls.
 */
package com.torbedor.iReader.ui.presenter;

import android.os.Bundle;
import android.os.Message;
import android.support.v4.util.ArrayMap;
import android.text.TextUtils;

import com.vellelor.iReader.dj.zhdu.R;
import com.torbedor.iReader.JNI.parser.ChapterItem;
import com.torbedor.iReader.JNI.ui.JNIChapterPatchItem;
import com.torbedor.iReader.JNI.ui.JNIHtmlItem;
import com.torbedor.iReader.Platform.Collection.behavior.BEvent;
import com.torbedor.iReader.Platform.Collection.behavior.BehaviorHelper;
import com.torbedor.iReader.Platform.Collection.behavior.EventMapData;
import com.torbedor.iReader.Platform.Share.Share;
import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.adThird.TDHelper;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.DeviceInfor;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.bookshelf.manager.ShelfLimitManager;
import com.torbedor.iReader.core.serializedEpub.bean.FeeButton;
import com.torbedor.iReader.core.serializedEpub.bean.ReadOrder;
import com.torbedor.iReader.module.idriver.ad.IAdView;
import com.torbedor.iReader.module.proxy.AdProxy;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.read.Book.BookItem;
import com.torbedor.iReader.read.Book.ReadBook;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.read.ui.BookBrowserFragment;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.fetcher.VipBean;
import com.torbedor.iReader.ui.fetcher.VipFetcher;
import com.torbedor.iReader.voice.entity.BookBrowserAudioBean;
import com.torbedor.iReader.voice.entity.ChapterBean;
import com.torbedor.net.HttpChannel;
import com.torbedor.net.HttpEvent;
import com.torbedor.net.OnHttpEventListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import db.VideoFeeConfig;
import app.reward.FeeInfoLoader;
import fy.AudioChapterLoader;
import fy.AudioInfoManager;

public class BookBrowserPresenter extends FragmentPresenter<BookBrowserFragment> {
    /**
     * Percent written into the CSS height of the hint paragraph that buildHtmlItem shows instead
     * of an excerpt; SMALL is used for the 711 layout.
     */
    public static final int SMALL_HEIGHT_PERCENT = 20;
    public static final int TINY_HEIGHT_PERCENT = 10;
    /**
     * Href of the reload link shown when an excerpt failed to load.
     */
    public static final String feeReloadCommand = "fee_reload";
    public static final String chapterOrderCommand = "chapter_order";
    public static final String adButtonHrefKey = "ad_button_href";
    public static final String batchOrderCommand = "batch_order";
    /**
     * Value of ReadOrder.mPreReadValue that makes buildHtmlItem show a reload link instead of the
     * excerpt.
     */
    public static final String feePreviewLoadError = "fee_preview_load_error";
    public static final String apiCommand = "api_command";
    public static final String apiPop = "api_pop";
    public static final String halfH5 = "half_h5";
    public static final String fullH5 = "full_h5";
    /**
     * Template word that buildFeeBottomHtml swaps for autoBuyCheckOff when the fee info has
     * auto-buy switched off.
     */
    public static final String autoBuyCheckOn = "auto_buy_check_on";
    public static final String autoBuyCheckOff = "auto_buy_check_off";
    public static final String videoAd = "video_ad";
    public static final int STATUS_NONE = -1;
    public static final int STATUS_ERROR = -2;
    /**
     * Static, so it is shared by every presenter instance. Keys are the book id joined with the
     * 1-based chapter number as text, so book "12" chapter index 3 gives "124". loadChapterPreRead
     * writes entries, and buildHtmlItem and refreshChapterFee read them.
     */
    public static HashMap<String, ReadOrder> orderCache = new HashMap<>();
    // 预读
    public boolean showPreRead = true;
    // 章节付费
    public int feeType;
    // 章节
    private ArrayList<ChapterItem> chapterItems;
    /**
     * Template caches filled on first need from the cover directory; a template that reads back
     * empty is read again on the next call.
     */
    private String template711Html;
    private String templateHorizontalHtml;
    private String templateVerticalHtml;
    private String contentTemplateHtml;
    /**
     * Used only by registerListener to query fee info.
     */
    private FeeInfoLoader dataHelper = new FeeInfoLoader();

    public BookBrowserPresenter(BookBrowserFragment view) {
        super(view);
    }

    /**
     * Returns the chapter's fee page as UTF-8 bytes in htmlData, or null when the chapter list is
     * unavailable or any step throws, such as chapterIndex being out of range. chapterIndex is
     * 0-based, and the cache lookup adds one to match the chapter ids used by loadChapterPreRead.
     */
    public JNIHtmlItem buildHtmlItem(String bookId, int chapterIndex) {
        ReadOrder readOrder = orderCache.get(bookId + (chapterIndex + 1));
        JNIHtmlItem htmlItem = null;

        boolean isScrollMode = ConfigMgr.getInstance().getReadConfig().mIsVLayout;
        boolean isVerticalMode = ConfigMgr.getInstance().getReadConfig().mScreenDirection == 1;
        boolean mEnableTwoPage = ConfigMgr.getInstance().getReadConfig().mEnableTwoPage;

        String localHtmlTemplate;
        float htmlAvailableHeight;
        int heightPerCent = 0;
        boolean is711Layout = false;

        // Layout table: scrolling horizontal, or paged vertical on one page, uses order_h;
        // vertical two-page uses order_v_h; all other cases, paged horizontal or scrolling
        // vertical on one page, use the 711 layout.
        if ((isScrollMode && !isVerticalMode) || (!isScrollMode && isVerticalMode && mEnableTwoPage == false)) {
            if (TextUtils.isEmpty(templateHorizontalHtml)) {
                templateHorizontalHtml = Util.readString(PATH.getCoverDir() + "order_h.xhtml");
            }
            localHtmlTemplate = templateHorizontalHtml;
            // htmlAvailableHeight is the height the excerpt is cut to at extractHtmlContentAbove;
            // a display width of 1080 gives 540.
            htmlAvailableHeight = DeviceInfor.DisplayWidth() * 0.5f;
        } else if (isVerticalMode && mEnableTwoPage) {
            if (TextUtils.isEmpty(templateVerticalHtml)) {
                templateVerticalHtml = Util.readString(PATH.getCoverDir() + "order_v_h.xhtml");
            }
            localHtmlTemplate = templateVerticalHtml;
            if (isScrollMode) {
                htmlAvailableHeight = DeviceInfor.DisplayHeight() * 0.4f;
            } else {
                htmlAvailableHeight = DeviceInfor.DisplayWidth() * 0.8f;
            }
            // Goes into the hint paragraph's CSS height as 30%.
            heightPerCent = 30;
        } else {
            if (TextUtils.isEmpty(template711Html)) {
                template711Html = Util.readString(PATH.getCoverDir() + "order_711.xhtml");
            }
            localHtmlTemplate = template711Html;
            // A display height of 2340 gives 936 for the excerpt.
            htmlAvailableHeight = DeviceInfor.DisplayHeight() * 0.4f;
            heightPerCent = SMALL_HEIGHT_PERCENT;
            is711Layout = true;
        }
        // This template is only used to measure the full excerpt before it is cut to fit.
        if (TextUtils.isEmpty(contentTemplateHtml)) {
            contentTemplateHtml = Util.readString(PATH.getCoverDir() + "order_content.xhtml");
        }
        String webTemplate = contentTemplateHtml;
        htmlItem = new JNIHtmlItem();
        // The page is carried in htmlData, so no path is given.
        htmlItem.htmlPath = ""; // htmlItem 需要设置
        try {
            // Fetched once and kept; a null list means no page can be built.
            if (chapterItems == null) {
                chapterItems = mView.book.getChapterList(false);
            }
            if (chapterItems == null) {
                return null;
            }
            String chapterName = chapterItems.get(chapterIndex).mName;
            if (TextUtils.isEmpty(chapterName)) {
                chapterName = "";
            }
            String currentContentHtml;
            // With pre-read on there are three cases: a failed excerpt gets a reload link, a
            // loaded excerpt is cut to fit, and no excerpt yet gets a waiting hint.
            if (showPreRead) {
                if (readOrder != null && (!TextUtils.isEmpty(readOrder.mPreReadValue))) {
                    if (readOrder.mPreReadValue == feePreviewLoadError) {
                        // text50color is still a placeholder here; buildFeeBottomHtml replaces it
                        // with the faded text color.
                        String errorHtml = "<p class=\"error_hint\" style=\"width:100%;height:" + heightPerCent
                                + "%;text-align:center;vertical-align: middle;\"><a href=\"" + feeReloadCommand
                                + "\" style=\"color:text50color;font-size: 12px;\">" + APP.getString(R.string.idea_loading_fail) + "</a></p>";
                        currentContentHtml = localHtmlTemplate.replace("book_content", "<h1 class=\"text-title-1\">" + chapterName
                                + "</h1>" + errorHtml);
                    } else {
                        // The full excerpt is laid out in the content template so layoutCore can
                        // return only the part that fits htmlAvailableHeight; htmlData is
                        // overwritten with the final page at the end.
                        htmlItem.htmlData = webTemplate.replace("chapatername", chapterName)
                                .replace("book_content", readOrder.mPreReadValue)
                                .getBytes("utf-8");
                        String preReadText = mView.layoutCore.extractHtmlContentAbove(htmlItem, htmlAvailableHeight);
                        if (!TextUtils.isEmpty(preReadText)) {
                            // The 711 formatting turns the first line into a heading and ends the
                            // cut text with "...".
                            preReadText = formatPreReadHtml(preReadText, true);
                            currentContentHtml = localHtmlTemplate.replace("book_content", preReadText);
                        } else {
                            // When nothing fits, only the chapter title is shown above the fee
                            // bottom.
                            currentContentHtml = localHtmlTemplate.replace("book_content",
                                    "<h1 class=\"text-title-1\">" + chapterName + "</h1>");
                        }
                    }
                } else {
                    // No cached excerpt for this chapter yet, so a waiting hint stands in until
                    // loadChapterPreRead reloads the page.
                    String stateHtml = "<p class=\"error_hint\" style=\"width:100%;height:" + heightPerCent
                            + "%;text-align:center;vertical-align: middle;color:text50color;font-size: 12px;\">"
                            + APP.getString(R.string.dealing_tip) + "</p>";
                    currentContentHtml = localHtmlTemplate.replace("book_content", "<h1 class=\"text-title-1\">" + chapterName
                            + "</h1>" + stateHtml);
                }
                // The fee bottom is filled after the content, so its placeholder words inside the
                // inserted text are replaced too.
                currentContentHtml = buildFeeBottomHtml(currentContentHtml, readOrder, isScrollMode, is711Layout);
            } else {
                // Without pre-read, the bottom is filled first and the title is inserted
                // afterwards.
                currentContentHtml = buildFeeBottomHtml(localHtmlTemplate, readOrder, isScrollMode, is711Layout);
                currentContentHtml = currentContentHtml.replace("book_content", "<h1 class=\"text-title-1\">" + chapterName
                        + "</h1>");
            }
            htmlItem.htmlData = currentContentHtml.getBytes("utf-8");
        } catch (Exception e) {
            e.printStackTrace();
            // Any failure, including an encoding error or an index outside the chapter list,
            // yields no page.
            htmlItem = null;
        }
        return htmlItem;
    }

    /**
     * isVertical receives buildHtmlItem's scroll-mode flag. It fills most of the template's
     * placeholder words with String.replaceAll, which takes them as regex patterns. Values from the
     * fee info are inserted with String.replace, which takes them literally.
     */
    private String buildFeeBottomHtml(String content, ReadOrder readOrder, boolean isVertical, boolean is711Layout) {
        // Full-buy price as whole coins, shown only to a logged-in user with a positive price; a
        // price of 1.5 gives "150" plus the coins label and a space.
        String fullbuyStr = "";
        if (Account.getInstance().isLoggedIn() && readOrder != null && readOrder.chargingInfo != null && readOrder.chargingInfo.price > 0.0f) {
            fullbuyStr = ((int) (readOrder.chargingInfo.price * 100)) + APP.getString(R.string.coins) + " ";
        }
        // The ad button is shown only when the ad info has both a URL and a name; otherwise it is
        // hidden.
        if (readOrder != null && readOrder.mFeePreInfo != null &&
                readOrder.mFeePreInfo.mAdInfo != null && !TextUtils.isEmpty(readOrder.mFeePreInfo.mAdInfo.mUrl)
                && !TextUtils.isEmpty(readOrder.mFeePreInfo.mAdInfo.mName)) {
            content = content.replaceAll("ad_button_is_show", "block")
                    .replace("ad_button_text", readOrder.mFeePreInfo.mAdInfo.mName)
                    .replace(adButtonHrefKey, readOrder.mFeePreInfo.mAdInfo.mType + "@@"
                            + readOrder.mFeePreInfo.mAdInfo.mUrl);
        } else {
            content = content.replaceAll("ad_button_is_show", "none");
        }
        // Colors come from the render config as ints turned into hex text; the background gets a
        // "#" here, while the text color gets one at each use.
        String bgHex = "#" + Integer.toHexString(mView.configChanger.getRenderConfig().getBgColor());
        String textHex = Integer.toHexString(mView.configChanger.getRenderConfig().getFontColor());
        // filepath points image references at the cover directory, where the templates also live;
        // the three faded text colors are the font color with alpha 4C, 7F and CC put in by
        // colorChangeAlpha.
        content = content.replaceAll("filepath", PATH.getCoverDir())
                .replaceAll("fee_page_hint", APP.getString(R.string.book_pre_read_to_be_continued))
                .replaceAll("text30color", "#" + Util.colorChangeAlpha(textHex, "4C"))
                .replaceAll("text50color", "#" + Util.colorChangeAlpha(textHex, "7F"))
                .replaceAll("text80color", "#" + Util.colorChangeAlpha(textHex, "CC"))
                .replaceAll("text_color", "#" + textHex)
                .replaceAll("bg_color", bgHex);
        // Picks the button image and the bottom container width: 90% for the vertical image, 85%
        // otherwise.
        if (isVertical) {
            content = content.replaceAll("order_btn_bg", "order_btn_bg_v.png");
            content = content.replaceAll("bottom_bottom_container_width", "90%");
        } else {
            content = content.replaceAll("order_btn_bg", "order_btn_bg.png");
            content = content.replaceAll("bottom_bottom_container_width", "85%");
        }
        // feeType is a public field set outside this presenter; 10 and 20 get their own button
        // layouts, and any other value hides all buttons and prices.
        if (feeType == 10) {
            // feeType == 10
            content = content.replaceAll("bottom_button_container_is_show", "block");
            // The top button shows the download-chapter text unless a full-buy price was built
            // above, in which case it reads price plus full-buy.
            if (TextUtils.isEmpty(fullbuyStr)) {
                content = content.replaceAll("top_button_title", APP.getString(R.string.book_pre_read_download_chapter));
            } else {
                content = content.replaceAll("top_button_title", fullbuyStr + APP.getString(R.string.book_pre_read_full_buy));
            }
            content = content.replaceAll("more_chap_is_show", "none");
            content = content.replaceAll("left_right_margin", "28");
            content = content.replaceAll("pre_price_is_show", "none");
        } else if (feeType == 20) {
            // feeType == 20，不显示视频购买时按钮右边margin变大
            if (is711Layout) {
                // 先处理单章购买、视频购买按钮
                if (readOrder != null && readOrder.mFeePreInfo != null
                        && readOrder.mFeePreInfo.mFeeButtons != null) {
                    // The first fee button drives the top button. The tbtc placeholder gets the
                    // background color for a light button and the text color for a normal one.
                    if (readOrder.mFeePreInfo.mFeeButtons.length >= 1) {
                        content = content.replaceAll("bottom_button_container_is_show", "block");
                        FeeButton singleBuyButton = readOrder.mFeePreInfo.mFeeButtons[0];
                        if (singleBuyButton.isLight) {
                            content = content.replaceAll("top_button_class", "light_button_style").replace("tbtc", bgHex);
                        } else {
                            content = content.replaceAll("top_button_class", "normal_button_style").replace("tbtc", "#" + textHex);
                        }
                        content = content.replace("top_button_title", singleBuyButton.mName);
                        content = content.replace(chapterOrderCommand, singleBuyButton.mType + "@@" + singleBuyButton.mUrl);
                    } else {
                        // An empty button array hides the whole button container.
                        content = content.replaceAll("bottom_button_container_is_show", "none");
                    }

                    // The second button is shown only when at least two buttons exist and
                    // VideoFeeConfig enables it for this feeType.
                    boolean showVideoFee = VideoFeeConfig.isEnabled("VIDEOFEE", feeType);
                    LOG.I("GZGZ_VIDEO", "付费书，收费页是否显示看视频:" + showVideoFee);
                    // mFeeButtons is non-null here, since this runs inside the null check above.
                    if (readOrder.mFeePreInfo.mFeeButtons.length >= 2 && showVideoFee) {
                        FeeButton batchButton = readOrder.mFeePreInfo.mFeeButtons[1];
                        if (batchButton.isLight) {
                            content = content.replaceAll("bottom_button_class", "light_button_style").replace("bbtc", bgHex);
                        } else {
                            content = content.replaceAll("bottom_button_class", "normal_button_style").replace("bbtc", "#" + textHex);
                        }
                        content = content.replaceAll("more_chap_is_show", "block");
                        content = content.replace("fee_page_download_more", batchButton.mName);
                        content = content.replace(batchOrderCommand, batchButton.mType + "@@" + batchButton.mUrl);
                    } else {
                        content = content.replaceAll("more_chap_is_show", "none");
                    }
                } else {
                    content = content.replaceAll("bottom_button_container_is_show", "none");
                }

                // ---- 再处理 价格、余额 ----
                content = content.replaceAll("pre_price_is_show", "block");
                // mFeePreInfo is read only when readOrder and it are present, as for the buttons above.
                if (readOrder != null && readOrder.mFeePreInfo != null) {
                    // Price and balance are replaced only when present; a null value leaves the
                    // placeholder word in the page.
                    if (readOrder.mFeePreInfo.mPrice != null) {
                        content = content.replace("fee_pre_price", readOrder.mFeePreInfo.mPrice);
                    }
                    if (readOrder.mFeePreInfo.mAmount != null) {
                        content = content.replace("fee_pre_balance", readOrder.mFeePreInfo.mAmount);
                    }
                    // 自动购买的状态
                    if (!readOrder.mFeePreInfo.mAutoBuySwitch) {
                        // The template starts in the auto-buy-on state, so only the off state
                        // needs swapping, both the image and the check command.
                        content = content.replaceAll("read_fee_auto_buy2.png", "read_fee_auto_buy1.png");
                        content = content.replaceAll(autoBuyCheckOn, autoBuyCheckOff);
                    }
                }
                // The 711 layout always uses a margin of 3, whether or not the second button
                // shows.
                content = content.replaceAll("left_right_margin", "3");
            } else {
                // Non-711 paid layout: the same button rules but without light or normal styling.
                if (readOrder != null && readOrder.mFeePreInfo != null && readOrder.mFeePreInfo.mFeeButtons != null && readOrder.mFeePreInfo.mFeeButtons.length > 0) {
                    FeeButton singleButton = readOrder.mFeePreInfo.mFeeButtons[0];
                    content = content.replaceAll("bottom_button_container_is_show", "block");
                    content = content.replace("top_button_title", singleButton.mName);
                    content = content.replace(chapterOrderCommand, singleButton.mType + "@@" + singleButton.mUrl);
                } else {
                    content = content.replaceAll("bottom_button_container_is_show", "none");
                }
                if (readOrder != null && readOrder.mFeePreInfo != null && readOrder.mFeePreInfo.mFeeButtons != null && readOrder.mFeePreInfo.mFeeButtons.length > 1 && VideoFeeConfig.isEnabled("VIDEOFEE", feeType)) {
                    FeeButton batchButton = readOrder.mFeePreInfo.mFeeButtons[1];
                    content = content.replaceAll("more_chap_is_show", "block");
                    content = content.replace("fee_page_download_more", batchButton.mName);
                    content = content.replace(batchOrderCommand, batchButton.mType + "@@" + batchButton.mUrl);
                    // The margin is 3 when two buttons share the row and 30 when only one shows.
                    content = content.replaceAll("left_right_margin", "3");
                } else {
                    content = content.replaceAll("more_chap_is_show", "none");
                    content = content.replaceAll("left_right_margin", "30");
                }
            }
        } else {
            // Any other fee type hides the buttons, the extra-chapter link and the price block,
            // with a margin of 3.
            content = content.replaceAll("bottom_button_container_is_show", "none");
            content = content.replaceAll("more_chap_is_show", "none");
            content = content.replaceAll("left_right_margin", "3");
            content = content.replaceAll("pre_price_is_show", "none");
        }
        // 已经是资产时，隐藏订阅享特权文案
        if (getView() != null && getView().isAdFree()) {
            LOG.I("GZGZ_FEE", "buildFeeBottomHtml 已经是资产，不显示订阅享特权文案");
            content = content.replaceAll("ad_recommend_is_show", "none");
        }
        return content;
    }

    /**
     * chapterIndex is 0-based; index 4 of book "12" uses key "125" and reloads fee page 5. A
     * cached excerpt is cleared first, so the reloaded page shows the waiting hint. The excerpt is
     * then fetched again when the chapter has a non-zero feeUnit; otherwise the whole chapter is
     * reloaded.
     */
    public void refreshChapterFee(String bookId, int chapterIndex) {
        if (orderCache == null) return;
        String key = bookId + (chapterIndex + 1);
        ReadOrder preReadRep = orderCache.get(key);
        if (preReadRep != null && (!TextUtils.isEmpty(preReadRep.mPreReadValue))) {
            preReadRep.mPreReadValue = null;
            mView.reloadFeePage(chapterIndex + 1);
        }
        if (preReadRep != null && (preReadRep.downloadInfo != null && preReadRep.downloadInfo.feeUnit != 0)) {
            loadChapterPreRead(bookId, preReadRep);
        } else {
            mView.reloadChapter(chapterIndex);
        }
    }

    /**
     * Does nothing without a pre-read URL. Only event codes 0 and 5 are handled; a failure or a
     * non-string result posts message 90072 with the book id and chapter id. bookId must be
     * numeric text, or parseInt throws inside the callback.
     */
    public void loadChapterPreRead(final String bookId, final ReadOrder order) {
        if (order != null && order.downloadInfo != null
                && (!TextUtils.isEmpty(order.downloadInfo.chapterPreReadUrl))) {
            String chapterPreReadUrl = order.downloadInfo.chapterPreReadUrl;
            HttpChannel httpChannel = new HttpChannel();
            httpChannel.setOnHttpEventListener(new OnHttpEventListener() {
                @Override
                public void onHttpEvent(HttpEvent event, int eventCode, Object obj) {
                    switch (eventCode) {
                        case 0:
                            // 错误
                            APP.sendMessage(Message.obtain(null, 90072, Integer.parseInt(bookId), order.downloadInfo.chapterId));
                            break;
                        case 5:
                            // 请求预读并转化为字符串，刷新界面
                            if (obj != null && (obj instanceof String) && orderCache != null) {
                                // 预读成功
                                order.mPreReadValue = formatPreReadHtml((String) obj, false);
                                // 内存缓存
                                String key = bookId + order.downloadInfo.chapterId;
                                // The chapter id is 1-based, so this key matches the bookId +
                                // (chapterIndex + 1) lookup in buildHtmlItem.
                                orderCache.remove(key);
                                orderCache.put(key, order);
                                // 展示刷新
                                if (mView != null) {
                                    LOG.I("GZGZ_Fee", "loadChapPreRead refreshFeeHtml:" + order.downloadInfo.chapterId);
                                    // The view reload calls buildHtmlItem again, which now finds
                                    // the excerpt in orderCache.
                                    mView.reloadFeePage(order.downloadInfo.chapterId);
                                }
                            } else {
                                // 错误
                                APP.sendMessage(Message.obtain(null, 90072, Integer.parseInt(bookId), order.downloadInfo.chapterId));
                            }
                            break;
                    }
                }
            });
            httpChannel.getUrlString(chapterPreReadUrl);
        }
    }

    /**
     * Returns null for empty input, otherwise one element per non-empty line.
     */
    private String formatPreReadHtml(String htmlStr, boolean needFormat711) {
        if (TextUtils.isEmpty(htmlStr)) {
            return null;
        }
        // split drops trailing empty strings, so a trailing newline still leaves the last text
        // line last. "Title\nfoo\nbar!" with needFormat711 gives an h1 "Title", then paragraphs
        // "foo" and "bar...".
        String[] htmlLines = htmlStr.split("\n");
        StringBuffer buffer = new StringBuffer();
        for (int i = 0; i < htmlLines.length; i++) {
            if (TextUtils.isEmpty(htmlLines[i])) {
                continue;
            }
            // The buffer is empty only before the first non-empty line, so that line becomes the
            // heading; a single-line excerpt gets the heading and no "...".
            if (needFormat711 && buffer.length() <= 0) {
                buffer.append("<h1 class=\"text-title-1\">");
                buffer.append(htmlLines[i]);
                buffer.append("</h1>");
                continue;
            }

            buffer.append("<p class=\"bodytext\">");
            // 截取最后一个字符增加...
            if (needFormat711 && i == htmlLines.length - 1) {
                String temp = htmlLines[i];
                buffer.append(temp.substring(0, temp.length() - 1) + "...");
            } else {
                buffer.append(htmlLines[i]);
            }
            buffer.append("</p>");
        }
        return buffer.toString();
    }

    /**
     * Cached after the first successful fetch; later loadVipInfo calls reuse it without a request.
     * A failed fetch caches nothing, so the next call fetches again.
     */
    private VipBean vipBean;
    private VipFetcher.VipChapterCallback vipCallback;
    private VipFetcher vipFetcher;

    /**
     * The fetcher and its callback are made once and reused; the callback stores the bean and then
     * applies it.
     */
    public void loadVipInfo() {
        if (vipBean == null) {
            if (vipFetcher == null) {
                vipCallback = new VipFetcher.VipChapterCallback() {
                    @Override
                    public void onSuccess(VipBean currentVipBean) {
                        vipBean = currentVipBean;
                        applyVipState(vipBean);
                    }

                    @Override
                    public void onError() {
                        applyVipState(null);
                    }
                };
                vipFetcher = new VipFetcher(vipCallback);
            }
            vipFetcher.fetchChapter(getBookId(), getChapterIndex());
        } else {
            applyVipState(vipBean);
        }
    }

    /**
     * Precedence: an svip bean with vBuy 1 opens the dialog with the svip flags; otherwise a
     * top-level vBuy of 1 opens it with the top-level flags. A null bean, or neither case, calls
     * orderChapters(0). Nothing happens once the view is detached.
     */
    public void applyVipState(VipBean bean) {
        if (getView() == null) {
            return;
        }
        if (bean == null) {
            getView().orderChapters(0);
            return;
        }
        if (bean.svip != null && bean.svip.vBuy == 1) {
            getView().showVipBuyDialog(true, bean.svip.isVipUser, bean.svip.isVipBook);
            return;
        }
        if (bean.vBuy == 1) {
            getView().showVipBuyDialog(false, bean.isVipUser, bean.isVipBook);
            return;
        } else {
            getView().orderChapters(0);
            return;
        }
    }

    /**
     * Both getters read the view directly and throw if it is detached.
     */
    public String getBookId() {
        return getView().getBookId3();
    }

    /**
     * Returns the view's chapter id as text; loadVipInfo passes it to fetchChapter.
     */
    public String getChapterIndex() {
        return String.valueOf(getView().getChapterId());
    }

    /**
     * Returns an empty string when the book or its info is missing, so ad extras and share events
     * always get a name.
     */
    public String getBookName() {
        ReadBook currentBook = getView().book;
        if (currentBook == null || currentBook.getBookInfo() == null) {
            return "";
        }
        return currentBook.getBookInfo().mName;
    }

    /**
     * Always sends a "bk" event with book, chapter, source, name and tg. A book with mBookSrc 2
     * also sends a bookshelf click event that flags whether the book is limit-free.
     */
    public void trackBookClick(BookItem bookItem, int chapterId, String tg) {
        String bookId = String.valueOf(bookItem.mBookID);
        HashMap<String, String> params = new HashMap<>();
        params.put("bid", bookId);
        params.put("cid", String.valueOf(chapterId));
        params.put("src", String.valueOf(bookItem.mBookSrc));
        params.put("bookname", bookItem.mName);
        params.put("tg", tg);
        BEvent.event("bk", params);
        if (bookItem.mBookSrc == 2) {
            EventMapData eventMapData = new EventMapData();
            eventMapData.page_type = "bookshelf";
            eventMapData.page_name = "书架页";
            eventMapData.cli_res_type = "bk";
            eventMapData.cli_res_id = bookId;
            eventMapData.cli_res_name = bookItem.mName;
            ArrayMap<String, String> map = new ArrayMap<>();
            map.put("book_type", "1");
            map.put("activity_type", ShelfLimitManager.getInstance().isLimitFree(bookId) ? "限免" : "");
            eventMapData.ext = map;
            Util.clickEvent(eventMapData);
        }
    }

    /**
     * False without a proxy; otherwise the proxy decides from the page position bundle tagged
     * PAGES.
     */
    public boolean shouldShowAd(AdProxy proxy, int chapterId, int pageId, boolean chapterLastPage, boolean flipNext) {
        boolean value = false;
        if (proxy != null) {
            Bundle bundle = new Bundle();
            bundle.putString("position_id", "PAGES");
            bundle.putInt("chapter_index", chapterId);
            bundle.putInt("page_index", pageId);
            bundle.putBoolean("is_chapter_last_page", chapterLastPage);
            bundle.putBoolean("is_next_flip", flipNext);
            value = proxy.isShowAd(bundle);
        }
        return value;
    }

    /**
     * Extras must be set before loadAd, so the ad request carries the page position and the book
     * id and name.
     */
    public void loadPageAd(IAdView iAdView, int chapterIndex, int pageIndex, boolean chapterLastPage, boolean flipNext) {
        if (iAdView != null) {
            Bundle bundle = new Bundle();
            bundle.putInt("chapter_index", chapterIndex);
            bundle.putInt("page_index", pageIndex);
            bundle.putBoolean("is_chapter_last_page", chapterLastPage);
            bundle.putBoolean("is_next_flip", flipNext);
            bundle.putString("book_id", getBookId());
            bundle.putString("book_name", getBookName());
            iAdView.setExtras(bundle);
            iAdView.loadAd();
        }
    }

    /**
     * Asks the ad view for its HTML through a get_html transact. A null result gives null, and a
     * bundle without param_html gives an item whose htmlData is null.
     */
    public JNIHtmlItem getAdHtmlItem(IAdView iAdView) {
        JNIHtmlItem value = null;
        if (iAdView != null) {
            Bundle param = new Bundle();
            param.putString("transact_command", "get_html");
            Bundle result = iAdView.transact(param, null);
            if (result != null) {
                value = new JNIHtmlItem();
                value.htmlData = result.getByteArray("param_html");
                value.htmlPath = "";
            }
        }
        return value;
    }

    /**
     * The same get_html call, wrapped as one chapter patch with empty strings; null when there is
     * no result or no HTML.
     */
    public List<JNIChapterPatchItem> getAdChapterPatches(IAdView iAdView) {
        List<JNIChapterPatchItem> value = null;
        if (iAdView != null) {
            Bundle param = new Bundle();
            param.putString("transact_command", "get_html");
            Bundle result = iAdView.transact(param, null);
            if (result != null) {
                byte[] html = result.getByteArray("param_html");
                if (html != null) {
                    value = new ArrayList<>();
                    value.add(new JNIChapterPatchItem("", "", html));
                }
            }
        }
        return value;
    }

    /**
     * Sends only the click_ad command to the ad view; nothing happens without one.
     */
    public void clickAd(IAdView iAdView, String url) {
        if (iAdView != null) {
            Bundle param = new Bundle();
            param.putString("transact_command", "click_ad");
            iAdView.transact(param, null);
        }
    }

    /**
     * The share event is recorded before the share sheet is opened.
     */
    public void shareApp() {
        BehaviorHelper.shareEvent(getBookName(), getBookId());
        Share.getInstance().shareAPk(getView().getString(R.string.share_apk_title),
                getView().getString(R.string.share_apk_content),
                URL.getShareAPkUrl());
    }

    /**
     * The result is dropped when the view has detached or has no handler by the time loading
     * finishes.
     */
    public void loadBookAudio(final String bookId, final boolean isPlay) {
        AudioInfoManager.getInstance().loadAudio(bookId, new AudioInfoManager.AudioInfoCallback() {
            @Override
            public void onLoaded(BookBrowserAudioBean bookBrowserAudioBean) {
                if (!isViewAttached() || getView().getHandler() == null) {
                    return;
                }
                getView().playAudioChapters(bookBrowserAudioBean, isPlay);
            }

            @Override
            public void onFailed() {

            }
        });
    }

    /**
     * bookBrowserAudioBean.bookId must be numeric text, or parseInt throws before any load starts.
     */
    public void playAudioChapters(final BookBrowserAudioBean bookBrowserAudioBean, final boolean isPlay) {
        final int bookId = Integer.parseInt(bookBrowserAudioBean.bookId);
        AudioChapterLoader.loadChapters(26, bookId, -1, 0, new AudioChapterLoader.OnChapterLoadListener() {

            @Override
            public void onError(Exception e) {
                PluginRely.showToast("加载失败，请稍后再试");
            }

            @Override
            public void onFinish(int curBookId, int count, String displayName,
                                 List beans) {
                // 加载中退出该页面
                if (!isViewAttached()) {
                    return;
                }
                if (beans == null || beans.isEmpty()) {
                    return;
                }
                Object firstObjOfBeans = beans.get(0);
                // When asked to play, the first chapter starts and the playlist is set. Otherwise
                // the playlist is replaced only if the player's current task is for this same
                // book.
                if (isPlay && firstObjOfBeans instanceof ChapterBean) {
                    ChapterBean chapterBean = (ChapterBean) firstObjOfBeans;
                    PluginRely.play(chapterBean.mBookId, chapterBean.mBookName, chapterBean.mChapterId, chapterBean.mChapterName, chapterBean.mType);
                    PluginRely.setPlaylist(beans, bookBrowserAudioBean.bookName);
                } else {
                    Bundle bundle = PluginRely.getCurPlayTaskerClub();
                    if (bundle != null) {
                        int bookid = bundle.getInt("mBookId");
                        if (bookid == bookId) {
                            PluginRely.setPlaylist(beans, bookBrowserAudioBean.bookName);
                        }
                    }
                }
            }
        }, HttpChannel.CacheMode.CACHE_THEN_NET.getRequstType());
    }

    /**
     * Page timing starts here and ends in onPause under the same page name, so the two must stay
     * paired.
     */
    @Override
    public void onResume() {
        super.onResume();
        TDHelper.onPageStart(APP.getAppContext(), "ReadingPageName");
        BehaviorHelper.pageView(getBookId());
    }

    @Override
    public void onPause() {
        super.onPause();
        TDHelper.onPageEnd(APP.getAppContext(), "ReadingPageName");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Despite its name, this runs a single fee-info query for the book and passes the result to
     * the listener.
     */
    public void registerListener(String bookId, FeeInfoLoader.FeeInfoCallback listener) {
        dataHelper.queryFeeInfo(bookId, listener);
    }
}
