// A plain stand-in for the app's native layout and rendering engine: it lays out a TXT book in
// Java and draws nothing. It reads the file (UTF-8, else GBK), splits it into chapters at lines
// such as "第3章 ..." or "Chapter 3 ...", and each chapter into pages by the config it is handed
// and the view's size. It turns pages on taps, flings, keys and onNextPage, and tells the reader
// what happened through the handler of its HighLighter (the reader's handler), with the message
// numbers the reader handles: 90001 opening, 90002 opened, 90003 open failed, 90012 page turned
// and 90013 page jumped (arg1: page index in the chapter), 90014 chapter changed and 90016 with
// arg1 the new chapter index, 90034 paging progress (arg1: percent), 90035 paging finished,
// 90037 a jump landed, 90007/90008 a turn asked for before the first or past the last page,
// 90017/90018 auto-scroll started/stopped, 90022 auto-scroll reached the book's end (the reader
// stops it), 8000 a tap in the middle (menu), 90036/90066 a tap on a line that carries ideas or
// on the info bar's idea count, 2000 a long press selected a line (obj: its corners).
// An online book (a chapter file N.chp in a folder named by the book id, next to its chaplist.json)
// is read chapter file by chapter file; a chapter not on the device shows the reader's fee page
// (onLoadFeeHtml, or once reloadFeeHtml gives it), whose shown buttons share its lower middle quarter
// from top to bottom, a tap there following the button under it (90026), and is asked for (90009).
package com.torbedor.iReader.JNI.runtime;

import android.graphics.Bitmap;
import android.graphics.PointF;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.View;

import com.torbedor.iReader.JNI.core;
import com.torbedor.iReader.JNI.engine.ZLError;
import com.torbedor.iReader.JNI.parser.ChapterItem;
import com.torbedor.iReader.JNI.parser.EBK3ChapterItem;
import com.torbedor.iReader.JNI.parser.SerialEpubChapterItem;
import com.torbedor.iReader.JNI.ui.JNIEventCallback;
import com.torbedor.iReader.JNI.ui.JNIHtmlItem;
import com.torbedor.iReader.JNI.ui.JNIMessageInts;
import com.torbedor.iReader.JNI.ui.JNIMessageStrs;
import com.torbedor.iReader.JNI.ui.JNITokenLoader;
import com.torbedor.iReader.read.Book.BookNotes;
import com.torbedor.iReader.read.Core.Class.TwoPointF;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class LayoutCore {

    /** The key codes onKey takes (the reader's Util turns Android key events into these). */
    public static final int KEY_CODE_PREV_PAGE = 1;
    public static final int KEY_CODE_NEXT_PAGE = 2;
    /** The key actions onKey takes: the same numbers as KeyEvent.ACTION_DOWN and ACTION_UP. */
    public static final int KEY_ACTION_DOWN = 0;
    public static final int KEY_ACTION_UP = 1;

    static final int MSG_OPENING = 90001;
    static final int MSG_OPENED = 90002;
    static final int MSG_OPEN_FAIL = 90003;
    static final int MSG_FIRST_PAGE = 90007;
    static final int MSG_LAST_PAGE = 90008;
    static final int MSG_PAGE_TURNED = 90012;
    static final int MSG_PAGE_JUMPED = 90013;
    static final int MSG_CHAPTER_CHANGED = 90014;
    static final int MSG_TXT_CHAPTER_CHANGED = 90016;
    static final int MSG_AUTO_SCROLL_START = 90017;
    static final int MSG_AUTO_SCROLL_STOP = 90018;
    static final int MSG_AUTO_SCROLL_END = 90022;
    static final int MSG_LAYOUT_PROGRESS = 90034;
    static final int MSG_LAYOUT_FINISH = 90035;
    static final int MSG_NAVIGATION_SUCCESS = 90037;
    static final int MSG_SHOW_MENU = 8000;
    static final int MSG_SELECTED = 2000;
    static final int MSG_NEED_CHAPTER = 90009;
    static final int MSG_LINK_CLICK = 90026;
    static final int MSG_IDEA_LINE_CLICK = 90036;
    static final int MSG_IDEA_COUNT_CLICK = 90066;

    /** A line that starts a chapter: 第N章/回/节/卷 (N in digits or Chinese numerals) or "Chapter N". */
    private static final Pattern CHAPTER_LINE = Pattern.compile(
            "^[ \\t\\u3000]*(第[0-9０-９零〇一二三四五六七八九十百千万两]+[章回节卷]|Chapter[ \\t]+[0-9]+)[^\\n]*$",
            Pattern.MULTILINE | Pattern.CASE_INSENSITIVE);

    /** True while auto-scroll runs. */
    public boolean mIsAutoScrolling;
    /** Auto-scroll's next page, posted on the main looper while it runs and is not suspended. */
    private final Handler autoScrollHandler = new Handler(Looper.getMainLooper());
    private final Runnable autoScrollStep = new Runnable() {
        @Override
        public void run() {
            if (!mIsAutoScrolling) {
                return;
            }
            if (nextPage()) {
                onResumeAutoScroll();
            } else {
                send(MSG_AUTO_SCROLL_END, 0, 0, null);
            }
        }
    };

    private final View view;
    private JNIEventCallback eventCallback;
    private JNITokenLoader tokenLoader;
    private HighLighter drawCallback;

    // the config as it is handed; applyConfigChange lays the book out again with it
    private float fontSize;
    private float defFontSize;
    private float infobarFontSize;
    private float lineSpacePer;
    private float lineSpaceInnerPer;
    private float sectSpacePer;
    private float sectSpaceInnerPer;
    private final float[] margin = new float[4];
    private final float[] padding = new float[4];
    private float middleRidge;
    private float infobarH;
    private float infobarH2;
    private float activeImageBorder;
    private int effectMode;
    private int enableFlag;
    private int bgColor;
    private String bgImgPath;
    private boolean useBgImg;
    private int fontColor;
    private int scrollMode;
    private int scrollSpeed;
    private String fontFamily;
    private String fontEnFamily;
    private boolean lowMemory;
    private boolean verticalLayout;
    private boolean fineBook;
    private boolean mainTextUseSystemFont;
    private boolean forceFullscreenBg;
    private boolean serialFullProgress;
    private RectF ideaRect;
    private String timeText;
    private float power;
    private int surfaceWidth;
    private int surfaceHeight;
    private boolean configChanged;
    /** The page size the open book is laid out for. */
    private int[] pageSize;

    // the book
    private String bookPath;
    private final List<String> chapterNames = new ArrayList<>();
    private final List<String> chapterTexts = new ArrayList<>();
    private final List<int[]> pageStarts = new ArrayList<>();
    private int chapIndex;
    private int pageIndex;
    private boolean opened;
    private boolean openCancelled;
    private ZLError openError = new ZLError();
    private ZLError lastError = new ZLError();
    private final BookProperty bookProperty = new BookProperty();

    // the catalog the reader hands in for online books, and its state
    private final List<ChapterItem> catalog = new ArrayList<>();
    private String catalogTitle;
    private boolean catalogOpen;
    private boolean catalogUpdated;
    private int netMaxChapterIndex;

    // an online book: its folder, its chapter list's names, the chapter shown as a fee page and
    // that page's HTML, the chapter asked for
    private File onlineDir;
    private final List<String> onlineNames = new ArrayList<>();
    private int feeChap = -1;
    private String feeHtml;
    private int waitingChap = -1;

    // the paragraph picked by highlightParagraph, and the search words
    private int hlChap = -1;
    private int hlStart;
    private int hlEnd;
    private int hlParagraph;
    private String searchWords;

    public LayoutCore(View view) {
        this.view = view;
    }

    /** The book's id, 0 for a local file. */
    public static class BookProperty {
        int bookId;

        public int getBookId() {
            return bookId;
        }
    }

    public void setEventCallback(JNIEventCallback callback) {
        eventCallback = callback;
    }

    public void setTokenLoader(JNITokenLoader loader) {
        tokenLoader = loader;
    }

    /** The highlighter draws over the pages; its handler is where this core sends its messages. */
    public void setCoreDrawCallback(HighLighter highLighter) {
        drawCallback = highLighter;
    }

    public void setFineBook(boolean fine) {
        fineBook = fine;
    }

    public void setIsMainTextUseSystemFont(boolean useSystemFont) {
        mainTextUseSystemFont = useSystemFont;
    }

    // ---- opening and closing

    /**
     * Opens the TXT file at {@code path} and goes to {@code position} (null or unreadable: the
     * start). Sends 90001, then 90002 and the paging messages, or 90003 with getOpenError set.
     */
    public boolean openBook(String path, String position) {
        close();
        openCancelled = false;
        send(MSG_OPENING, 0, 0, null);
        openError = new ZLError();
        String text = readText(path, openError);
        if (text == null || openCancelled) {
            opened = false;
            if (openError.code == 0) {
                openError.code = 2;
                openError.msg = "cancelled";
            }
            lastError = openError;
            send(MSG_OPEN_FAIL, openError.code, 0, null);
            return false;
        }
        bookPath = path;
        String name = new File(path).getName();
        int dot = name.lastIndexOf('.');
        splitChapters(text, dot > 0 ? name.substring(0, dot) : name);
        loadOnlineChapters(path);
        opened = true;
        layOut();
        int[] p = resolve(position);
        chapIndex = p[0];
        pageIndex = pageOf(p[0], p[1]);
        send(MSG_OPENED, 0, 0, null);
        sendLayoutDone();
        return true;
    }

    public boolean isBookOpened() {
        return opened;
    }

    public ZLError getOpenError() {
        return openError;
    }

    public ZLError getLastError() {
        return lastError;
    }

    public BookProperty getBookProperty() {
        return bookProperty;
    }

    /** Stops an open that has not finished: it then fails. */
    public void cancelOpen() {
        openCancelled = true;
    }

    public void close() {
        opened = false;
        pageSize = null;
        bookPath = null;
        chapterNames.clear();
        chapterTexts.clear();
        pageStarts.clear();
        chapIndex = 0;
        pageIndex = 0;
        hlChap = -1;
        mIsAutoScrolling = false;
        onSuspendAutoScroll();
    }

    /**
     * Adds the chapter file at {@code path} (text, UTF-8 or GBK) after the book's chapters; its
     * first line is its name. False with {@code error} set when it cannot be read.
     */
    public boolean appendChap(String path, int type, ZLError error) {
        ZLError err = error != null ? error : new ZLError();
        String text = readText(path, err);
        if (text == null) {
            lastError = err;
            return false;
        }
        addChapter(text);
        if (!opened) {
            opened = true;
            bookPath = path;
            send(MSG_OPENED, 0, 0, null);
        }
        return true;
    }

    /** Adds a chapter of this text; its first line is its name. */
    private void addChapter(String text) {
        String trimmed = text.trim();
        int nl = trimmed.indexOf('\n');
        chapterNames.add(nl > 0 ? trimmed.substring(0, nl).trim() : trimmed);
        chapterTexts.add(text);
        pageStarts.add(null);
    }

    /**
     * An online book: the chapter files 1.chp, 2.chp, ... present from the first on are its
     * chapters; chaplist.json ({"chapters": [names]}) in the folder names all of them; the
     * folder's name is the book id.
     */
    private void loadOnlineChapters(String path) {
        File dir = new File(path).getParentFile();
        onlineDir = null;
        onlineNames.clear();
        feeChap = -1;
        waitingChap = -1;
        bookProperty.bookId = 0;
        if (dir == null || !dir.getName().matches("[0-9]{1,9}") || !path.endsWith(".chp")) {
            return;
        }
        onlineDir = dir;
        bookProperty.bookId = Integer.parseInt(dir.getName());
        String list = readText(new File(dir, "chaplist.json").getPath(), new ZLError());
        try {
            org.json.JSONArray names = list == null ? null : new org.json.JSONObject(list).optJSONArray("chapters");
            for (int i = 0; names != null && i < names.length(); i++) {
                onlineNames.add(names.optString(i));
            }
        } catch (org.json.JSONException e) {
            onlineNames.clear();
        }
        chapterNames.clear();
        chapterTexts.clear();
        pageStarts.clear();
        for (File f; (f = new File(dir, (chapterTexts.size() + 1) + ".chp")).isFile(); ) {
            String text = readText(f.getPath(), new ZLError());
            if (text == null) {
                break;
            }
            addChapter(text);
        }
    }

    /**
     * Missing chapter {@code chap} (the one after those present) of an online book is entered:
     * its fee page, if the reader gives one, is shown as the chapter; the reader is asked for the
     * chapter (90009, arg1 the book id, arg2 the chapter number).
     */
    private boolean enterMissingChapter(int chap) {
        if (onlineDir == null || chap != chapterTexts.size() && chap != feeChap || chap >= getCatalogCount()) {
            return false;
        }
        JNIHtmlItem fee = eventCallback == null ? null : eventCallback.onLoadFeeHtml(chap);
        if (fee != null && fee.htmlData != null || chap == feeChap) {
            if (chap != feeChap) {
                feeChap = chap;
                addChapter("");
            }
            if (fee != null && fee.htmlData != null) {
                setFeePage(fee);
            }
            chapIndex = chap;
            pageIndex = 0;
            send(MSG_PAGE_TURNED, pageIndex, 0, null);
            sendChapterChanged();
        }
        waitingChap = chap;
        send(MSG_NEED_CHAPTER, bookProperty.bookId, chap + 1, null);
        return true;
    }

    /** The fee page's text becomes the text of its chapter. */
    private void setFeePage(JNIHtmlItem fee) {
        feeHtml = new String(fee.htmlData, StandardCharsets.UTF_8);
        String name = feeChap < onlineNames.size() ? onlineNames.get(feeChap) : "";
        chapterNames.set(feeChap, name);
        chapterTexts.set(feeChap, htmlText(fee.htmlData));
        pageStarts.set(feeChap, null);
        pageIndex = Math.min(pageIndex, pages(feeChap).length - 1);
    }

    /** The chapter asked for arrived as its file: it replaces its fee page, or is added; it is shown if it was waited on. */
    private void loadArrivedChapter() {
        int chap = feeChap >= 0 ? feeChap : waitingChap;
        File f = chap < 0 ? null : new File(onlineDir, (chap + 1) + ".chp");
        String text = f != null && f.isFile() ? readText(f.getPath(), new ZLError()) : null;
        if (text == null) {
            return;
        }
        if (chap == feeChap) {
            chapterTexts.remove(chap);
            chapterNames.remove(chap);
            pageStarts.remove(chap);
        }
        boolean show = chap == chapIndex && chap == feeChap || chap == waitingChap && chapIndex == chap - 1;
        feeChap = -1;
        waitingChap = -1;
        feeHtml = null;
        addChapter(text);
        if (show) {
            jump(chap, 0);
        }
    }

    /** A chapter download ended; on success the current page is laid out again. */
    public void notifyDownLoadChapFinish(boolean success) {
        if (success && onlineDir != null) {
            loadArrivedChapter();
        }
        if (success && opened) {
            pageStarts.set(chapIndex, null);
            pageIndex = Math.min(pageIndex, pages(chapIndex).length - 1);
        }
    }

    // ---- config

    public void setConfigEffectMode(int mode) {
        effectMode = mode;
    }

    public void setConfigEnableFlag(int flag) {
        enableFlag = flag;
    }

    public void setConfigBg(int color, String imagePath, boolean useImage) {
        bgColor = color;
        bgImgPath = imagePath;
        useBgImg = useImage;
    }

    public void setConfigFontColor(int color) {
        fontColor = color;
    }

    public void setConfigLineSpacePer(float per) {
        lineSpacePer = per;
        configChanged = true;
    }

    public void setConfigLineSpaceInnerPer(float per) {
        lineSpaceInnerPer = per;
        configChanged = true;
    }

    public void setConfigSectSpacePer(float per) {
        sectSpacePer = per;
        configChanged = true;
    }

    public void setConfigSectSpaceInnerPer(float per) {
        sectSpaceInnerPer = per;
        configChanged = true;
    }

    public void setConfigScrollMode(int mode) {
        scrollMode = mode;
    }

    public void setConfigScrollSpeed(int speed) {
        scrollSpeed = speed;
    }

    public void setConfigFontFamily(String family) {
        fontFamily = family;
    }

    public void setConfigFontEnFamily(String family) {
        fontEnFamily = family;
    }

    public void setConfigDefFontSize(float size) {
        defFontSize = size;
        configChanged = true;
    }

    public void setConfigFontSize(float size) {
        fontSize = size;
        configChanged = true;
    }

    public void setConfigInfobarFontSize(float size) {
        infobarFontSize = size;
    }

    public void setConfigActiveImageBorder(float border) {
        activeImageBorder = border;
    }

    public void setConfigMargin(float left, float top, float right, float bottom) {
        setFour(margin, left, top, right, bottom);
    }

    public void setConfigPadding(float left, float top, float right, float bottom) {
        setFour(padding, left, top, right, bottom);
    }

    private void setFour(float[] a, float left, float top, float right, float bottom) {
        a[0] = left;
        a[1] = top;
        a[2] = right;
        a[3] = bottom;
        configChanged = true;
    }

    public void setConfigMiddleRidge(float width) {
        middleRidge = width;
    }

    public void setConfigLowMemory(boolean low) {
        lowMemory = low;
    }

    public void setConfigInfobarH(float height) {
        setConfigInfobarH(height, height);
    }

    /** {@code secondHeight}: the taller info bar of screens with a notch. */
    public void setConfigInfobarH(float height, float secondHeight) {
        infobarH = height;
        infobarH2 = secondHeight;
        configChanged = true;
    }

    public void setConfigIsVerticalLayout(boolean vertical) {
        verticalLayout = vertical;
        configChanged = true;
    }

    public void setForceFullscreenBgContainLayout(boolean force) {
        forceFullscreenBg = force;
    }

    public void setEnableSerialFullProgress(boolean enable) {
        serialFullProgress = enable;
    }

    public void setInformationIdeaRectParam(RectF rect) {
        ideaRect = rect;
    }

    public void setInformationTimeParam(String time) {
        timeText = time;
    }

    public void setInformationPowerParam(float level) {
        power = level;
    }

    /**
     * Lays the book out again with the config handed in since the last call, keeping the first
     * character of the current page on screen, and sends the paging messages.
     */
    public void applyConfigChange() {
        if (!configChanged) {
            return;
        }
        configChanged = false;
        relayOut();
    }

    public void reloadTurnEffect() {
    }

    public void reloadScrollEffect() {
    }

    public int getcurrentEffectMode() {
        return effectMode;
    }

    public boolean isTwoPage() {
        return false;
    }

    /** The text is shown as it is written: 0. */
    public int getLanguageMode() {
        return 0;
    }

    /** The font families handed in that are font files not on this device. */
    public String[] getUnSupportFonts() {
        List<String> missing = new ArrayList<>();
        for (String f : new String[]{fontFamily, fontEnFamily}) {
            if (f != null && f.startsWith("/") && !new File(f).isFile() && !missing.contains(f)) {
                missing.add(f);
            }
        }
        return missing.toArray(new String[0]);
    }

    // ---- drawing: nothing is drawn

    public void onSurfaceCreate() {
    }

    public void onSurfaceChange(int width, int height) {
        if (width != surfaceWidth || height != surfaceHeight) {
            surfaceWidth = width;
            surfaceHeight = height;
            relayOut();
        }
    }

    public void onSurfaceDrawFrame() {
    }

    public void onRefreshPage(boolean reload) {
        if (reload && opened) {
            relayOut();
        }
    }

    public void onRefreshInfobar() {
    }

    public Bitmap getBgBitmap() {
        return null;
    }

    public Bitmap getFontBitmap() {
        return null;
    }

    // ---- input

    public boolean onTouchEventBeforeGST(int x, int y, int rawX, int rawY, int action) {
        return false;
    }

    public boolean onTouchEventAfterGST(int x, int y, int rawX, int rawY, int action) {
        return false;
    }

    /** A fling to the left turns to the next page, to the right to the previous one. */
    public boolean onFliping(int x1, int y1, int x2, int y2, float velocityX, float velocityY) {
        if (!opened || Math.abs(x2 - x1) < Math.max(1, Math.abs(y2 - y1))) {
            return false;
        }
        return x2 < x1 ? nextPage() : prevPage();
    }

    public boolean onScroll(int x1, int y1, int x2, int y2, float distanceX, float distanceY) {
        return false;
    }

    /**
     * A tap in the lower middle of a fee page follows the shown button under it (90026).
     * A tap on the info bar's idea count (when it counts any) asks for the page's ideas (90066).
     * Else a tap in the left third turns back, in the right third forward; one in the middle third
     * on a line of a stored highlight that carries an idea asks for its ideas (setRect with the
     * line, then 90036: arg1 its id, arg2 the chapter counted from 1, obj x 1), else for the menu (8000).
     */
    public boolean onSingleTap(int x, int y) {
        if (!opened) {
            return false;
        }
        int width = (pageSize != null ? pageSize : size())[0];
        int height = (pageSize != null ? pageSize : size())[1];
        RectF line = new RectF();
        int[] span;
        BookHighLight idea;
        List<String> buttons = new ArrayList<>();
        Matcher button = Pattern.compile("display:(\\w+)\"><a[^>]*class=\"[^\"]*button[^\"]*\"[^>]*href=\"([^\"]*)\"").matcher(
                isHtmlFeePageCur() && feeHtml != null ? feeHtml : "");
        while (button.find()) {
            if (!"none".equals(button.group(1))) {
                buttons.add(button.group(2));
            }
        }
        if (x >= width / 3 && x < width - width / 3 && y > height - height / 4 && !buttons.isEmpty()) {
            JNIMessageStrs link = new JNIMessageStrs();
            link.str1 = buttons.get(Math.min(buttons.size() - 1, (y - (height - height / 4)) * buttons.size() / (height / 4)));
            send(MSG_LINK_CLICK, 0, 0, link);
        } else if (ideaRect != null && ideaRect.contains(x, y) && eventCallback != null && !"0".equals(
                eventCallback.onLoadInformationIdeaCountEvent(chapIndex, getPageMinPercentInChapter(), chapIndex,
                        getPageMaxPercentInChapter()))) {
            send(MSG_IDEA_COUNT_CLICK, 0, 0, null);
        } else if (x < width / 3) {
            prevPage();
        } else if (x >= width - width / 3) {
            nextPage();
        } else if ((span = lineAt(y, line)) != null && y >= line.top && y < line.bottom
                && (idea = highlightOn(span[0], span[1], true)) != null) {
            callReader("setRect", new Class<?>[]{int.class, int.class, int.class, int.class},
                    (int) line.left, (int) line.top, (int) line.right, (int) line.bottom);
            JNIMessageInts where = new JNIMessageInts();
            where.x = 1;
            send(MSG_IDEA_LINE_CLICK, (int) idea.id, chapIndex + 1, where);
        } else {
            send(MSG_SHOW_MENU, 0, 0, null);
        }
        return true;
    }

    /**
     * Selects the line of the page under the point and asks the reader for its highlight menu
     * (2000, obj: the line's corners). A line inside a stored highlight instead tells the reader
     * which one was pressed, as the engine does: setRect with the line, then onHighlightClick(id).
     */
    public boolean onLongPress(int x, int y) {
        if (!opened) {
            return false;
        }
        RectF line = new RectF();
        int[] span = lineAt(y, line);
        return span != null && selectLine(span[0], span[1], line);
    }

    /** The line of the page at height {@code y}: its start and end in the chapter's text (null: none), its corners put in {@code line}. */
    private int[] lineAt(int y, RectF line) {
        String text = chapterTexts.get(chapIndex);
        float font = fontPx();
        float left = margin[0] + padding[0];
        float perLine = placesPerLine(font);
        float lineH = font * (1 + Math.max(0f, lineSpacePer));
        float sectH = font * Math.max(0f, sectSpacePer);
        float top = margin[1] + padding[1];
        int i = pages(chapIndex)[pageIndex];
        int pageEnd = pageEnd(chapIndex, pageIndex);
        while (i < pageEnd) {
            int j = lineEnd(text, i, pageEnd, perLine);
            boolean paragraphEnd = j < pageEnd && text.charAt(j) == '\n';
            if (y < top + lineH || j + (paragraphEnd ? 1 : 0) >= pageEnd) {
                if (j == i) {
                    return null;
                }
                line.set(left, top, left + places(text, i, j) * font, top + lineH);
                return new int[]{i, j};
            }
            top += lineH + (paragraphEnd ? sectH : 0);
            i = j + (paragraphEnd ? 1 : 0);
        }
        return null;
    }

    /** The first stored highlight of the current chapter over its text from start to end (withIdea: one that carries an idea); null for none. */
    private BookHighLight highlightOn(int start, int end, boolean withIdea) {
        for (BookHighLight h : BookNotes.loadHighlights(bookPath)) {
            int[] s = core.parsePosition(h.positionS);
            int[] e = core.parsePosition(h.positionE);
            if (s != null && e != null && s[0] == chapIndex && s[1] < end && e[1] > start
                    && (!withIdea || h.hasRemark || h.remark != null && !h.remark.isEmpty())) {
                return h;
            }
        }
        return null;
    }

    private boolean selectLine(int start, int end, RectF line) {
        BookHighLight h = highlightOn(start, end, false);
        if (h != null) {
            callReader("setRect", new Class<?>[]{int.class, int.class, int.class, int.class},
                    (int) line.left, (int) line.top, (int) line.right, (int) line.bottom);
            callReader("onHighlightClick", new Class<?>[]{int.class}, (int) h.id);
            return true;
        }
        hlChap = chapIndex;
        hlStart = start;
        hlEnd = end;
        TwoPointF corners = new TwoPointF();
        corners.mPoint1 = new PointF(line.left, line.top);
        corners.mPoint2 = new PointF(line.right, line.bottom);
        send(MSG_SELECTED, 0, 0, corners);
        return true;
    }

    /** Calls the reader's method {@code name} by name, as the engine calls its reader. */
    private void callReader(String name, Class<?>[] types, Object... args) {
        if (eventCallback == null) {
            return;
        }
        try {
            Method m = eventCallback.getClass().getDeclaredMethod(name, types);
            m.setAccessible(true);
            m.invoke(eventCallback, args);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    public boolean onTwoFingerPress(int x1, int y1, int x2, int y2) {
        return false;
    }

    /**
     * KEY_CODE_PREV_PAGE / KEY_CODE_NEXT_PAGE turn a page on KEY_ACTION_DOWN; both actions of
     * these keys are taken (true), any other key is not.
     */
    public boolean onKey(int code, int action) {
        if (!opened || (code != KEY_CODE_PREV_PAGE && code != KEY_CODE_NEXT_PAGE)) {
            return false;
        }
        if (action == KEY_ACTION_DOWN) {
            if (code == KEY_CODE_NEXT_PAGE) {
                nextPage();
            } else {
                prevPage();
            }
        }
        return true;
    }

    // ---- position

    /** Turns to the next page (x, y: where it was asked for, unused). False at the book's end. */
    public boolean onNextPage(int x, int y) {
        return nextPage();
    }

    /** Goes to the first page of chapter {@code index} (0-based). */
    public boolean onGotoChap(int index) {
        if (!opened || index < 0 || index >= chapterTexts.size()) {
            return false;
        }
        jump(index, 0);
        return true;
    }

    public boolean onGotoPosition(String position) {
        if (!opened || core.parsePosition(position) == null) {
            return false;
        }
        int[] p = resolve(position);
        jump(p[0], pageOf(p[0], p[1]));
        return true;
    }

    /** The position of the current page's first character. */
    public String getPosition() {
        return getPageMinPosition();
    }

    public int getChapIndexCur() {
        return chapIndex;
    }

    public int getPageIndexCur() {
        return pageIndex;
    }

    public boolean hasPrevPage() {
        return opened && (chapIndex > 0 || pageIndex > 0);
    }

    public int getPageMinChapterIndex() {
        return chapIndex;
    }

    public int getPageMaxChapterIndex() {
        return chapIndex;
    }

    public String getPageMinPosition() {
        return core.createPosition(chapIndex, opened ? pages(chapIndex)[pageIndex] : 0, false);
    }

    /** The position just after the current page's last character. */
    public String getPageMaxPosition() {
        return core.createPosition(chapIndex, opened ? pageEnd(chapIndex, pageIndex) : 0, false);
    }

    public float getPageMinPercentInChapter() {
        return opened ? percent(pages(chapIndex)[pageIndex]) : 0f;
    }

    public float getPageMaxPercentInChapter() {
        return opened ? percent(pageEnd(chapIndex, pageIndex)) : 0f;
    }

    public boolean isPositionInCurPage(String position) {
        int[] p = core.parsePosition(position);
        if (!opened || p == null) {
            return false;
        }
        p = resolve(position);
        return p[0] == chapIndex && pageOf(p[0], p[1]) == pageIndex;
    }

    /** A position in a chapter this book does not have (yet). */
    public boolean isTempChapterPosition(String position) {
        int[] p = core.parsePosition(position);
        return p != null && p[0] >= chapterTexts.size();
    }

    /** The current page's text. */
    public String getPageContent() {
        if (!opened) {
            return "";
        }
        return chapterTexts.get(chapIndex).substring(pages(chapIndex)[pageIndex], pageEnd(chapIndex, pageIndex));
    }

    public String getChapterNameCur() {
        return opened ? chapterNames.get(chapIndex) : "";
    }

    public String getChapterNameByPosition(String position) {
        int[] p = core.parsePosition(position);
        return p != null && p[0] < chapterNames.size() ? chapterNames.get(p[0]) : "";
    }

    public boolean isMissingChap(int index) {
        return index < 0 || index >= chapterTexts.size() || index == feeChap;
    }

    public boolean isHtmlFeePageCur() {
        return opened && chapIndex == feeChap;
    }

    public boolean isPatchPageCur() {
        return false;
    }

    public boolean isCurtPageSupportWriteIdea() {
        return opened;
    }

    /**
     * Asks the reader for the fee pages of these chapters (null: the current one); true if any.
     * The chapter waited for right after the current one is entered with its fee page.
     */
    public boolean reloadFeeHtml(int[] chapIndexes) {
        boolean any = false;
        int[] list = chapIndexes != null ? chapIndexes : new int[]{chapIndex};
        for (int c : list) {
            JNIHtmlItem fee = eventCallback == null ? null : eventCallback.onLoadFeeHtml(c);
            if (fee != null) {
                any = true;
                if (c == feeChap && fee.htmlData != null) {
                    setFeePage(fee);
                } else if (c == waitingChap && c == chapterTexts.size() && chapIndex == c - 1 && fee.htmlData != null) {
                    feeChap = c;
                    addChapter("");
                    setFeePage(fee);
                    jump(c, 0);
                }
            }
        }
        return any;
    }

    /**
     * Asks the reader again for the current chapter's patch page; true if it gave one. On a fee
     * page its chapter is asked for again (90009), which opens it once the user may read it.
     */
    public boolean reloadChapterPatchItem(boolean reload) {
        if (opened && chapIndex == feeChap) {
            waitingChap = feeChap;
            send(MSG_NEED_CHAPTER, bookProperty.bookId, feeChap + 1, null);
        }
        return opened && eventCallback != null
                && eventCallback.onLoadPagePatchHtml(chapIndex, 0, reload, false) != null;
    }

    /**
     * The text of an HTML page (tags dropped) that fits in {@code height} pixels at the current
     * font size and page width.
     */
    public String extractHtmlContentAbove(JNIHtmlItem item, float height) {
        if (item == null || item.htmlData == null) {
            return "";
        }
        String text = htmlText(item.htmlData);
        int[] starts = divide(text, height);
        return starts.length > 1 ? text.substring(0, starts[1]) : text;
    }

    /** The text of an HTML page: tags, scripts, styles and blocks shown as "display:none" dropped. */
    private static String htmlText(byte[] html) {
        return new String(html, StandardCharsets.UTF_8)
                .replaceAll("(?is)<(script|style)[^>]*>.*?</\\1>", "")
                .replaceAll("(?is)<(div|p)[^>]*display:\\s*none[^>]*>.*?</\\1>", "")
                .replaceAll("(?i)<br\\s*/?>|</p>|</div>|</h1>", "\n").replaceAll("<[^>]*>", "")
                .replace("&nbsp;", " ").replace("&lt;", "<").replace("&gt;", ">").replace("&amp;", "&")
                .replaceAll("\n\\s*\n+", "\n").trim();
    }

    // ---- auto-scroll

    /** Starts auto-scroll: a page is turned every scroll speed tenths of a second (1..100, 5 s at 50). */
    public boolean onTryStartAutoScroll() {
        if (!opened || mIsAutoScrolling) {
            return false;
        }
        mIsAutoScrolling = true;
        send(MSG_AUTO_SCROLL_START, scrollSpeed, 0, null);
        onResumeAutoScroll();
        return true;
    }

    public void onStopAutoScroll() {
        onSuspendAutoScroll();
        if (mIsAutoScrolling) {
            mIsAutoScrolling = false;
            send(MSG_AUTO_SCROLL_STOP, 0, 0, null);
        }
    }

    /** No page is turned until onResumeAutoScroll. */
    public void onSuspendAutoScroll() {
        autoScrollHandler.removeCallbacks(autoScrollStep);
    }

    /** While auto-scroll runs, the next page comes a full interval from now. */
    public void onResumeAutoScroll() {
        onSuspendAutoScroll();
        if (mIsAutoScrolling) {
            autoScrollHandler.postDelayed(autoScrollStep, Math.max(1, scrollSpeed) * 100L);
        }
    }

    // ---- catalog

    public void clearCatalogList() {
        catalog.clear();
    }

    public void addCatalogStart(String title, String extra) {
        catalogTitle = title;
    }

    public void addCatalogItem(String name, int wordCount, int chapIndex, int editVersion, boolean deleted) {
        catalog.add(new EBK3ChapterItem(chapIndex, name, wordCount, editVersion, deleted));
    }

    /** Turns the last added entry of chapter {@code chapIndex} into a serial epub entry with its files. */
    public void addCatalogData(int chapIndex, int level, String[] files, int[] words, int[] sizes) {
        for (int i = catalog.size() - 1; i >= 0; i--) {
            ChapterItem item = catalog.get(i);
            if (item.getId() == chapIndex && item instanceof EBK3ChapterItem) {
                EBK3ChapterItem e = (EBK3ChapterItem) item;
                SerialEpubChapterItem s = new SerialEpubChapterItem(chapIndex, e.mName, level, e.mWordCount,
                        e.getEditVersion(), e.isDeleted());
                s.mChapFiles = join(files);
                s.mChapWords = join(words);
                s.mChapSizes = join(sizes);
                catalog.set(i, s);
                return;
            }
        }
    }

    public void addCatalogOver() {
        catalogUpdated = true;
    }

    /** The catalog handed in, or else one entry per chapter of the file. */
    public int getCatalogCount() {
        return catalog.isEmpty() ? Math.max(chapterTexts.size(), Math.max(onlineNames.size(), netMaxChapterIndex)) : catalog.size();
    }

    /** The catalog entry of the current chapter, null when there is none. */
    public ChapterItem getCatalogItemCur() {
        if (!catalog.isEmpty()) {
            for (ChapterItem item : catalog) {
                if (item.getId() == chapIndex) {
                    return item;
                }
            }
            return null;
        }
        return opened ? new ChapterItem(chapIndex, chapterNames.get(chapIndex), 1) : null;
    }

    /** One entry per chapter of the open file. */
    public ArrayList<ChapterItem> getChapterList() {
        ArrayList<ChapterItem> list = new ArrayList<>();
        for (int i = 0; i < chapterNames.size(); i++) {
            list.add(new ChapterItem(i, chapterNames.get(i), 1));
        }
        for (int i = chapterNames.size(); i < getCatalogCount(); i++) {
            list.add(new ChapterItem(i, i < onlineNames.size() ? onlineNames.get(i) : "", 1));
        }
        return list;
    }

    public void setCatalogStatus(boolean open) {
        catalogOpen = open;
    }

    public void setCatalogUpdated() {
        catalogUpdated = true;
    }

    public void setNetMaxChapterIndex(int index) {
        netMaxChapterIndex = index;
    }

    // ---- highlight and search: a long press selects a line; a paragraph can be picked

    public void exitHighlight() {
        hlChap = -1;
    }

    public void clearHighlightItems() {
        hlChap = -1;
    }

    public void editHighlightItem(long id, int type, int style) {
    }

    public boolean isHighlightOverlap(int side) {
        return false;
    }

    /** Picks the paragraph of the current chapter that holds character {@code offset}. */
    public boolean highlightParagraph(int offset) {
        if (!opened) {
            return false;
        }
        String text = chapterTexts.get(chapIndex);
        int at = Math.max(0, Math.min(offset, text.length()));
        hlStart = text.lastIndexOf('\n', at - 1) + 1;
        int end = text.indexOf('\n', at);
        hlEnd = end < 0 ? text.length() : end;
        hlParagraph = 0;
        for (int i = text.indexOf('\n'); i >= 0 && i < hlStart; i = text.indexOf('\n', i + 1)) {
            hlParagraph++;
        }
        hlChap = chapIndex;
        return true;
    }

    /** The picked text, "" when nothing is picked. */
    public String getHighlightContent(int from, int to) {
        return hlChap < 0 || hlChap >= chapterTexts.size() ? "" : chapterTexts.get(hlChap).substring(hlStart, hlEnd);
    }

    /** The picked text's start (true) or end (false) position, "" when nothing is picked. */
    public String getHighlightPosition(boolean start) {
        return hlChap < 0 ? "" : core.createPosition(hlChap, start ? hlStart : hlEnd, false);
    }

    public int getHighlightParagraphChapterIndex() {
        return Math.max(hlChap, 0);
    }

    public int getHighlightParagraphID() {
        return hlParagraph;
    }

    public int getHighlightParagraphSrcOff() {
        return hlStart;
    }

    public void enterSearchHighlight(String words) {
        searchWords = words;
    }

    public void exitSearchHighlight() {
        searchWords = null;
    }

    // ---- inside

    private boolean nextPage() {
        if (!opened) {
            return false;
        }
        if (pageIndex < pages(chapIndex).length - 1) {
            pageIndex++;
            send(MSG_PAGE_TURNED, pageIndex, 0, null);
            return true;
        }
        if (chapIndex < chapterTexts.size() - 1 && chapIndex + 1 != feeChap) {
            chapIndex++;
            pageIndex = 0;
            send(MSG_PAGE_TURNED, pageIndex, 0, null);
            sendChapterChanged();
            return true;
        }
        if (enterMissingChapter(chapIndex + 1)) {
            return true;
        }
        send(MSG_LAST_PAGE, 0, 0, null);
        return false;
    }

    private boolean prevPage() {
        if (!opened) {
            return false;
        }
        if (pageIndex > 0) {
            pageIndex--;
            send(MSG_PAGE_TURNED, pageIndex, 0, null);
            return true;
        }
        if (chapIndex > 0) {
            chapIndex--;
            pageIndex = pages(chapIndex).length - 1;
            send(MSG_PAGE_TURNED, pageIndex, 0, null);
            sendChapterChanged();
            return true;
        }
        send(MSG_FIRST_PAGE, 0, 0, null);
        return false;
    }

    private void jump(int chap, int page) {
        boolean chapterChanged = chap != chapIndex;
        chapIndex = chap;
        pageIndex = page;
        send(MSG_PAGE_JUMPED, pageIndex, 0, null);
        if (chapterChanged) {
            sendChapterChanged();
        }
        send(MSG_NAVIGATION_SUCCESS, 0, 0, null);
    }

    private void sendChapterChanged() {
        send(MSG_CHAPTER_CHANGED, chapIndex, 0, null);
        send(MSG_TXT_CHAPTER_CHANGED, chapIndex, 0, null);
    }

    private void sendLayoutDone() {
        send(MSG_LAYOUT_PROGRESS, 100, 0, null);
        send(MSG_LAYOUT_FINISH, 0, 0, null);
    }

    private void send(int what, int arg1, int arg2, Object obj) {
        Handler handler = drawCallback == null ? null : drawCallback.handler;
        if (handler != null) {
            handler.sendMessage(handler.obtainMessage(what, arg1, arg2, obj));
        }
    }

    /** Drops the pages and lays the open book out again at the same first character. */
    private void relayOut() {
        if (!opened) {
            return;
        }
        int offset = pages(chapIndex)[pageIndex];
        layOut();
        pageIndex = pageOf(chapIndex, offset);
        sendLayoutDone();
    }

    private void layOut() {
        pageSize = size();
        for (int i = 0; i < pageStarts.size(); i++) {
            pageStarts.set(i, null);
        }
    }

    /** {chapter, offset} of a position in this book, clamped to it; the start for null. */
    private int[] resolve(String position) {
        int[] p = core.parsePosition(position);
        if (p == null || chapterTexts.isEmpty()) {
            return new int[]{0, 0};
        }
        int chap = Math.min(p[0], chapterTexts.size() - 1);
        int len = chapterTexts.get(chap).length();
        int offset = p[2] == 1 ? len - p[1] : p[1];
        return new int[]{chap, Math.max(0, Math.min(offset, Math.max(0, len - 1)))};
    }

    private int pageOf(int chap, int offset) {
        int[] starts = pages(chap);
        int page = 0;
        while (page + 1 < starts.length && starts[page + 1] <= offset) {
            page++;
        }
        return page;
    }

    private int pageEnd(int chap, int page) {
        int[] starts = pages(chap);
        return page + 1 < starts.length ? starts[page + 1] : chapterTexts.get(chap).length();
    }

    private float percent(int offset) {
        int len = chapterTexts.get(chapIndex).length();
        return len == 0 ? 1f : Math.min(1f, offset / (float) len);
    }

    /** The first character of each page of chapter {@code chap}, laid out when first asked for. */
    private int[] pages(int chap) {
        int[] starts = pageStarts.get(chap);
        if (starts == null) {
            int[] size = pageSize != null ? pageSize : size();
            starts = divide(chapterTexts.get(chap), size[1] - margin[1] - margin[3] - padding[1] - padding[3] - infobarH);
            pageStarts.set(chap, starts);
        }
        return starts;
    }

    /**
     * Splits text into pages {@code height} pixels tall. A line holds as many characters as fit
     * the page width at the font size (a character below U+0080 takes half a place); a line is
     * the font size times (1 + line space) tall, and a paragraph's end adds the font size times
     * the paragraph space. A page holds at least one line.
     */
    private int[] divide(String text, float height) {
        float font = fontPx();
        float perLine = placesPerLine(font);
        float lineH = font * (1 + Math.max(0f, lineSpacePer));
        float sectH = font * Math.max(0f, sectSpacePer);
        List<Integer> starts = new ArrayList<>();
        starts.add(0);
        float used = 0;
        int i = 0;
        int n = text.length();
        while (i < n) {
            int j = lineEnd(text, i, n, perLine);
            boolean paragraphEnd = j < n && text.charAt(j) == '\n';
            if (paragraphEnd) {
                j++;
            }
            if (used > 0 && used + lineH > height) {
                starts.add(i);
                used = 0;
            }
            used += lineH + (paragraphEnd ? sectH : 0);
            i = j;
        }
        int[] result = new int[starts.size()];
        for (int k = 0; k < result.length; k++) {
            result[k] = starts.get(k);
        }
        return result;
    }

    /** The font size in pixels: the one handed, else the default one, else 16dp. */
    private float fontPx() {
        return fontSize > 0 ? fontSize : defFontSize > 0 ? defFontSize : 16 * metrics().density;
    }

    /** How many places a line holds: the page width between margins and padding over the font size. */
    private float placesPerLine(float font) {
        int[] size = pageSize != null ? pageSize : size();
        float width = size[0] - margin[0] - margin[2] - padding[0] - padding[2];
        return Math.max(1f, (float) Math.floor(width / font));
    }

    /**
     * Where the line that starts at {@code start} ends, before {@code limit}: at a '\n' or before
     * the first character that would pass {@code perLine} places.
     */
    private static int lineEnd(String text, int start, int limit, float perLine) {
        int j = start;
        float w = 0;
        while (j < limit && text.charAt(j) != '\n' && w + place(text.charAt(j)) <= perLine) {
            w += place(text.charAt(j));
            j++;
        }
        return j;
    }

    /** The places the characters from {@code start} to {@code end} take. */
    private static float places(String text, int start, int end) {
        float w = 0;
        for (int j = start; j < end; j++) {
            w += place(text.charAt(j));
        }
        return w;
    }

    /** A character below U+0080 takes half a place, any other a whole one. */
    private static float place(char c) {
        return c < 0x80 ? 0.5f : 1f;
    }

    /** The page size: the surface's once it is known, else the view's, else the display's. */
    private int[] size() {
        if (surfaceWidth > 0 && surfaceHeight > 0) {
            return new int[]{surfaceWidth, surfaceHeight};
        }
        if (view != null && view.getWidth() > 0 && view.getHeight() > 0) {
            return new int[]{view.getWidth(), view.getHeight()};
        }
        DisplayMetrics dm = metrics();
        return new int[]{dm.widthPixels, dm.heightPixels};
    }

    private DisplayMetrics metrics() {
        return view != null ? view.getResources().getDisplayMetrics()
                : android.content.res.Resources.getSystem().getDisplayMetrics();
    }

    /**
     * Splits the text into chapters at each chapter line; text before the first one that is not
     * blank is a chapter named {@code bookName}. No chapter line: one chapter named {@code bookName}.
     */
    private void splitChapters(String text, String bookName) {
        chapterNames.clear();
        chapterTexts.clear();
        pageStarts.clear();
        Matcher m = CHAPTER_LINE.matcher(text);
        List<Integer> heads = new ArrayList<>();
        List<String> names = new ArrayList<>();
        while (m.find()) {
            heads.add(m.start());
            names.add(m.group().trim());
        }
        if (heads.isEmpty() || text.substring(0, heads.get(0)).trim().length() > 0) {
            heads.add(0, 0);
            names.add(0, bookName);
        }
        for (int k = 0; k < heads.size(); k++) {
            int end = k + 1 < heads.size() ? heads.get(k + 1) : text.length();
            chapterNames.add(names.get(k));
            chapterTexts.add(text.substring(heads.get(k), end));
            pageStarts.add(null);
        }
    }

    /** The file's text (UTF-8, else GBK; line ends made "\n"), or null with {@code error} set. */
    private static String readText(String path, ZLError error) {
        byte[] bytes;
        File file = path == null ? null : new File(path);
        if (file == null || !file.isFile()) {
            error.code = 1;
            error.msg = "no such file: " + path;
            return null;
        }
        try (InputStream in = new FileInputStream(file)) {
            bytes = new byte[(int) file.length()];
            int read = 0;
            while (read < bytes.length) {
                int r = in.read(bytes, read, bytes.length - read);
                if (r < 0) {
                    break;
                }
                read += r;
            }
        } catch (IOException e) {
            error.code = 1;
            error.msg = String.valueOf(e);
            return null;
        }
        String text;
        try {
            text = StandardCharsets.UTF_8.newDecoder().onMalformedInput(CodingErrorAction.REPORT)
                    .onUnmappableCharacter(CodingErrorAction.REPORT).decode(ByteBuffer.wrap(bytes)).toString();
        } catch (CharacterCodingException e) {
            text = new String(bytes, Charset.forName("GBK"));
        }
        if (text.startsWith("\uFEFF")) {
            text = text.substring(1);
        }
        text = text.replace("\r\n", "\n").replace('\r', '\n');
        if (text.trim().isEmpty()) {
            error.code = 2;
            error.msg = "empty book: " + path;
            return null;
        }
        return text;
    }

    private static String join(String[] a) {
        return a == null ? null : String.join(";", a);
    }

    private static String join(int[] a) {
        if (a == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        for (int k = 0; k < a.length; k++) {
            sb.append(k > 0 ? ";" : "").append(a[k]);
        }
        return sb.toString();
    }
}
