package com.torbedor.iReader.idea;

import android.text.TextUtils;

import com.torbedor.iReader.JNI.core;
import com.torbedor.iReader.JNI.runtime.BookHighLight;
import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.idea.bean.IdeaBean;
import com.torbedor.iReader.idea.bean.PercentIdeaBean;
import com.torbedor.iReader.idea.bean.LocalIdeaBean;
import com.torbedor.iReader.read.Book.BookItem;
import com.torbedor.net.HttpChannel;
import com.torbedor.net.HttpEvent;
import com.torbedor.net.HttpEventListener2;

import org.json.JSONArray;
import org.json.JSONObject;

import java.lang.ref.WeakReference;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import contract.IdeaContract;
import ideas.IdeaCache;
import ideastore.IdeaStore;

/**
 * The ideas (readers' notes) of the open book. Chapters are one-based here (the layout core's
 * index + 1); a paragraph is a group id (see BookHighLight.getGroupId), a page a percent range of
 * its chapter.
 * <ul>
 * <li>Own ideas: highlights with a remark (handed in through {@link #saveIdea(BookHighLight)} and
 * friends) and page ideas ({@link PercentIdeaBean}, kept by {@link IdeaStore}).</li>
 * <li>Other readers' ideas: per chapter a summary from the server (count, quoted paragraph and a
 * few previews per paragraph, counts per page position), loaded by {@link #loadIdeas(int,
 * IdeaChangeListener)}; the full lists page in through {@link #loadParagraphIdeas} and
 * {@link #loadPageIdeas}.</li>
 * </ul>
 * Answers come on the main thread (see HttpChannel).
 */
public class IdeaManager {

    private static final String PATH_CHAPTER = "/api/idea/chapter";
    private static final String PATH_PARAGRAPH = "/api/idea/paragraph";
    private static final String PATH_PAGE = "/api/idea/page";
    private static final String PATH_PUBLISH = "/api/idea/publish";
    private static final String PATH_DELETE = "/api/idea/delete";

    /** Told which chapters' ideas changed. */
    public interface IdeaChangeListener {
        void onIdeaListChanged(boolean isAdd, ArrayList<Integer> chapterIds);
    }

    /** The same as {@link IdeaChangeListener}. */
    public interface OnIdeaChangeListener extends IdeaChangeListener {
    }

    /** Told one page of a paragraph or page idea list. */
    public interface IdeaLoadListener {
        void onIdeaLoaded(boolean isSuccess, ArrayList<IdeaBean> resultList, int page, int pageSize,
                          boolean isLastPage);
    }

    /** Told which chapters' idea summaries finished loading. */
    public interface OnIdeaLoadListener {
        void onIdeaLoaded(boolean success, ArrayList<Integer> chapterIds);
    }

    /** Told which settings changed that change the ideas shown. */
    public interface OnConfigChangeListener {
        void onConfigChange(boolean changed, ArrayList<Integer> list);
    }

    /** Told whether the server took an idea that was sent. */
    public interface SyncCallback {
        void onSynced(boolean success);
    }

    /** A paragraph of a chapter summary. */
    private static class Group {
        int count;
        String quote;
        final ArrayList<IdeaBean> previews = new ArrayList<IdeaBean>();
    }

    /** The server's idea summary of one chapter. */
    private static class ChapterIdeas {
        final HashMap<Double, Group> groups = new HashMap<Double, Group>();
        /** Percent positions of the chapter's page ideas, one entry per idea. */
        final ArrayList<Float> percents = new ArrayList<Float>();
        final ArrayList<IdeaBean> pagePreviews = new ArrayList<IdeaBean>();
    }

    private static WeakReference<IdeaManager> sInstance = new WeakReference<IdeaManager>(null);

    private final BookItem bookItem;
    private final HashMap<Integer, ChapterIdeas> chapters = new HashMap<Integer, ChapterIdeas>();
    private final HashMap<Integer, HttpChannel> loading = new HashMap<Integer, HttpChannel>();
    /** Own highlights with ideas, by unique. */
    private final HashMap<String, BookHighLight> highlights = new HashMap<String, BookHighLight>();
    private final ArrayList<PercentIdeaBean> percentIdeas = new ArrayList<PercentIdeaBean>();
    private IdeaChangeListener changeListener;
    /** Cache key of the list window being paged in, dropped when it closes. */
    private String paragraphListKey;
    private String pageListKey;

    public IdeaManager(BookItem bookItem) {
        this.bookItem = bookItem;
        if (bookItem != null) {
            percentIdeas.addAll(IdeaStore.getInstance().queryByBook(bookItem.mID));
            sInstance = new WeakReference<IdeaManager>(this);
        }
    }

    /** The manager of the book opened last; a stand-alone one (no book) when it is gone. */
    public static IdeaManager getInstance() {
        IdeaManager manager = sInstance.get();
        return manager != null ? manager : new IdeaManager(null);
    }

    private boolean isOnlineBook() {
        return bookItem != null && bookItem.mBookID > 0;
    }

    private static String ownUserId() {
        return Account.getInstance().getUserName();
    }

    private static int chapterOf(BookHighLight highLight) {
        return core.getPositionChapIndex(highLight.positionS) + 1;
    }

    private static boolean hasIdea(BookHighLight highLight) {
        return highLight != null && (highLight.hasRemark || !TextUtils.isEmpty(highLight.remark));
    }

    private static IdeaBean toIdea(BookHighLight highLight, int chapter) {
        IdeaBean bean = new IdeaBean();
        bean.id = String.valueOf(highLight.id);
        bean.unique = highLight.unique;
        bean.remark = highLight.remark;
        bean.summary = highLight.summary;
        bean.chapterId = chapter;
        bean.groupId = highLight.getGroupId();
        bean.userId = ownUserId();
        bean.nickName = bean.userId;
        return bean;
    }

    private ArrayList<IdeaBean> ownGroupIdeas(int chapter, double groupId) {
        ArrayList<IdeaBean> list = new ArrayList<IdeaBean>();
        for (BookHighLight h : highlights.values()) {
            if (hasIdea(h) && chapterOf(h) == chapter && h.getGroupId() == groupId) {
                list.add(toIdea(h, chapter));
            }
        }
        return list;
    }

    private ArrayList<IdeaBean> ownPageIdeas(int chapter, float start, float end) {
        ArrayList<IdeaBean> list = new ArrayList<IdeaBean>();
        for (PercentIdeaBean p : percentIdeas) {
            if (p.chapterId == chapter && p.percent >= start && p.percent <= end) {
                list.add(p);
            }
        }
        return list;
    }

    // ---------------------------------------------------------------- counts and lists

    /**
     * Ideas on a paragraph: the own ones in the group (and on {@code highLight}, if it has one) plus
     * the other readers' count of the chapter summary.
     */
    public int getIdeaCount(int chapter, double groupId, BookHighLight highLight) {
        return getIdeaList(chapter, groupId, highLight).size() - previewCount(chapter, groupId)
                + serverCount(chapter, groupId);
    }

    /** The paragraph's own ideas, then the other readers' previews of the chapter summary. */
    public ArrayList<IdeaBean> getIdeaList(int chapter, double groupId, BookHighLight highLight) {
        ArrayList<IdeaBean> list = ownGroupIdeas(chapter, groupId);
        if (hasIdea(highLight) && (highLight.unique == null || !highlights.containsKey(highLight.unique))) {
            list.add(0, toIdea(highLight, chapter));
        }
        ChapterIdeas ideas = chapters.get(chapter);
        Group group = ideas == null ? null : ideas.groups.get(groupId);
        if (group != null) {
            int show = Math.min(ParagraphIdeaConfig.sShowCount, group.previews.size());
            list.addAll(group.previews.subList(0, show));
        }
        return list;
    }

    private int previewCount(int chapter, double groupId) {
        ChapterIdeas ideas = chapters.get(chapter);
        Group group = ideas == null ? null : ideas.groups.get(groupId);
        return group == null ? 0 : Math.min(ParagraphIdeaConfig.sShowCount, group.previews.size());
    }

    private int serverCount(int chapter, double groupId) {
        ChapterIdeas ideas = chapters.get(chapter);
        Group group = ideas == null ? null : ideas.groups.get(groupId);
        return group == null ? 0 : group.count;
    }

    /** Ideas written on the pages between {@code start} and {@code end} (0 to 1) of the chapter. */
    public int getIdeaCount(int chapter, float start, float end) {
        int count = ownPageIdeas(chapter, start, end).size();
        ChapterIdeas ideas = chapters.get(chapter);
        if (ideas != null) {
            for (Float percent : ideas.percents) {
                if (percent >= start && percent <= end) {
                    count++;
                }
            }
        }
        return count;
    }

    /** Same as {@link #getIdeaCount(int, float, float)}. */
    public int getPageIdeaCount(int chapter, float start, float end) {
        return getIdeaCount(chapter, start, end);
    }

    /** The page's own ideas, then the other readers' previews that sit on the page. */
    public ArrayList<IdeaBean> getPageIdeaList(int chapter, float start, float end) {
        ArrayList<IdeaBean> list = ownPageIdeas(chapter, start, end);
        ChapterIdeas ideas = chapters.get(chapter);
        if (ideas != null) {
            int shown = 0;
            for (IdeaBean bean : ideas.pagePreviews) {
                if (shown >= ChapterIdeaConfig.sShowCount) {
                    break;
                }
                if (bean instanceof PercentIdeaBean) {
                    float percent = ((PercentIdeaBean) bean).percent;
                    if (percent < start || percent > end) {
                        continue;
                    }
                }
                list.add(bean);
                shown++;
            }
        }
        return list;
    }

    /** True when the paragraph has nothing to show: no own idea and no other reader's. */
    public boolean isGroupFiltered(int chapter, int groupId) {
        return serverCount(chapter, groupId) == 0 && ownGroupIdeas(chapter, groupId).isEmpty();
    }

    /** The paragraph text the other readers' ideas quote, "" when the summary has none. */
    public String queryQuoteContent(int chapter, double groupId) {
        ChapterIdeas ideas = chapters.get(chapter);
        Group group = ideas == null ? null : ideas.groups.get(groupId);
        return group == null || group.quote == null ? "" : group.quote;
    }

    // ---------------------------------------------------------------- loading

    /**
     * Loads the idea summaries of {@link ChapterIdeaConfig#sLoadCount} chapters from
     * {@code chapter}; {@code listener} (it replaces the one before) is told each chapter that
     * arrives. Summaries further back than {@link ChapterIdeaConfig#sShowCount} chapters are
     * dropped. Books of the device only have own ideas.
     */
    public void loadIdeas(int chapter, IdeaChangeListener listener) {
        changeListener = listener;
        Iterator<Integer> it = chapters.keySet().iterator();
        while (it.hasNext()) {
            if (it.next() < chapter - ChapterIdeaConfig.sShowCount) {
                it.remove();
            }
        }
        if (!isOnlineBook()) {
            return;
        }
        for (int i = 0; i < Math.max(1, ChapterIdeaConfig.sLoadCount); i++) {
            requestChapter(chapter + i);
        }
    }

    /** Loads again the summaries of every chapter held, e.g. after the book was bought. */
    public void loadIdeas(String bookId, IdeaContract.IdeaPresenter presenter) {
        if (!isOnlineBook() || !String.valueOf(bookItem.mBookID).equals(bookId)) {
            return;
        }
        for (Integer chapter : new ArrayList<Integer>(chapters.keySet())) {
            requestChapter(chapter);
        }
    }

    private void requestChapter(final int chapter) {
        if (chapter <= 0 || loading.containsKey(chapter)) {
            return;
        }
        String url = URL.URL_BASE_PHP + PATH_CHAPTER + "?bid=" + bookItem.mBookID + "&chapterId=" + chapter
                + "&loadCount=" + ParagraphIdeaConfig.sLoadCount + "&pageSize=" + ParagraphIdeaConfig.sPageSize;
        HttpChannel channel = request(URL.appendURLParam(url), null, new BodyListener() {
            @Override
            public void onBody(JSONObject body) {
                loading.remove(chapter);
                if (body == null) {
                    return;
                }
                chapters.put(chapter, parseChapter(chapter, body));
                notifyChanged(false, chapter);
            }
        });
        loading.put(chapter, channel);
    }

    private static ChapterIdeas parseChapter(int chapter, JSONObject body) {
        String own = ownUserId();
        ChapterIdeas ideas = new ChapterIdeas();
        JSONArray groups = body.optJSONArray("groups");
        for (int i = 0; groups != null && i < groups.length(); i++) {
            JSONObject g = groups.optJSONObject(i);
            if (g == null) {
                continue;
            }
            Group group = new Group();
            double groupId = g.optDouble("groupId", -1);
            group.count = g.optInt("count", 0);
            group.quote = g.optString("quote", "");
            JSONArray list = g.optJSONArray("ideas");
            for (int j = 0; list != null && j < list.length(); j++) {
                JSONObject item = list.optJSONObject(j);
                if (item != null) {
                    IdeaBean bean = IdeaBean.fromJson(item, own);
                    bean.chapterId = chapter;
                    bean.groupId = groupId;
                    group.previews.add(bean);
                }
            }
            ideas.groups.put(groupId, group);
        }
        JSONArray percents = body.optJSONArray("percents");
        for (int i = 0; percents != null && i < percents.length(); i++) {
            ideas.percents.add((float) percents.optDouble(i, 0));
        }
        JSONArray pageIdeas = body.optJSONArray("pageIdeas");
        for (int i = 0; pageIdeas != null && i < pageIdeas.length(); i++) {
            JSONObject item = pageIdeas.optJSONObject(i);
            if (item != null) {
                IdeaBean bean = IdeaBean.fromJson(item, own);
                bean.chapterId = chapter;
                ideas.pagePreviews.add(bean);
            }
        }
        return ideas;
    }

    /** Loads page {@code page} (from 1) of the other readers' ideas on a paragraph. */
    public void loadParagraphIdeas(int chapter, double groupId, BookHighLight highLight, int page, int pageSize,
                                   String chapterName, IdeaLoadListener listener) {
        String key = "p" + chapter + "_" + groupId;
        paragraphListKey = key;
        String url = URL.URL_BASE_PHP + PATH_PARAGRAPH + "?chapterId=" + chapter + "&groupId=" + groupId;
        if (highLight != null && highLight.unique != null) {
            url += "&unique=" + encode(highLight.unique);
        }
        loadList(key, url, chapter, page, pageSize, chapterName, listener);
    }

    /** Loads page {@code page} (from 1) of the other readers' ideas on the pages start to end. */
    public void loadPageIdeas(int chapter, float start, float end, int page, int pageSize, String chapterName,
                              IdeaLoadListener listener) {
        String key = "g" + chapter + "_" + start + "_" + end;
        pageListKey = key;
        String url = URL.URL_BASE_PHP + PATH_PAGE + "?chapterId=" + chapter + "&start=" + start + "&end=" + end;
        loadList(key, url, chapter, page, pageSize, chapterName, listener);
    }

    private void loadList(final String key, String url, final int chapter, final int page, final int pageSize,
                          String chapterName, final IdeaLoadListener listener) {
        if (!isOnlineBook()) {
            if (listener != null) {
                listener.onIdeaLoaded(true, new ArrayList<IdeaBean>(), page, pageSize, true);
            }
            return;
        }
        if (page <= 1) {
            IdeaCache.remove(key);
        }
        url += "&bid=" + bookItem.mBookID + "&page=" + page + "&size=" + pageSize
                + "&chapterName=" + encode(chapterName == null ? "" : chapterName);
        request(URL.appendURLParam(url), null, new BodyListener() {
            @Override
            public void onBody(JSONObject body) {
                if (body == null) {
                    if (listener != null) {
                        listener.onIdeaLoaded(false, null, page, pageSize, false);
                    }
                    return;
                }
                ArrayList<IdeaBean> list = new ArrayList<IdeaBean>();
                JSONArray items = body.optJSONArray("list");
                String own = ownUserId();
                for (int i = 0; items != null && i < items.length(); i++) {
                    JSONObject item = items.optJSONObject(i);
                    if (item != null) {
                        IdeaBean bean = IdeaBean.fromJson(item, own);
                        bean.chapterId = chapter;
                        list.add(bean);
                    }
                }
                IdeaCache.append(key, list);
                boolean last = body.optBoolean("isLastPage", list.size() < pageSize);
                if (listener != null) {
                    listener.onIdeaLoaded(true, list, page, pageSize, last);
                }
            }
        });
    }

    /** The list window closed: the ideas paged into it are dropped. */
    public void onWindowClosed(boolean isPageList) {
        String key = isPageList ? pageListKey : paragraphListKey;
        if (key != null) {
            IdeaCache.remove(key);
        }
        if (isPageList) {
            pageListKey = null;
        } else {
            paragraphListKey = null;
        }
    }

    /** Reads the own page ideas again and reloads every summary held; the listener is told. */
    public void refresh() {
        percentIdeas.clear();
        if (bookItem != null) {
            percentIdeas.addAll(IdeaStore.getInstance().queryByBook(bookItem.mID));
        }
        ArrayList<Integer> held = new ArrayList<Integer>(chapters.keySet());
        notifyChanged(false, held.toArray(new Integer[held.size()]));
        if (isOnlineBook()) {
            for (Integer chapter : held) {
                requestChapter(chapter);
            }
        }
    }

    /** Stops following the chapter: its summary and the listener go, a load under way is cancelled. */
    public void unregister(int chapter) {
        chapters.remove(chapter);
        HttpChannel channel = loading.remove(chapter);
        if (channel != null) {
            channel.cancel();
        }
        changeListener = null;
    }

    // ---------------------------------------------------------------- own ideas

    /** A page idea was written (and stored): it shows from now on. */
    public void notifyIdeaAdded(PercentIdeaBean bean) {
        if (bean == null) {
            return;
        }
        for (PercentIdeaBean p : percentIdeas) {
            if (p.unique != null && p.unique.equals(bean.unique)) {
                notifyChanged(true, bean.chapterId);
                return;
            }
        }
        percentIdeas.add(bean);
        notifyChanged(true, bean.chapterId);
    }

    /** Keeps the highlight's idea. */
    public void saveIdea(BookHighLight highLight) {
        if (highLight == null || highLight.unique == null) {
            return;
        }
        highlights.put(highLight.unique, highLight);
        notifyChanged(true, chapterOf(highLight));
    }

    /** Sends a new page idea to the server unless it is private; {@code callback} may be null. */
    public void saveIdea(PercentIdeaBean bean, boolean isUpdate, SyncCallback callback) {
        syncIdea(bean, isUpdate, callback);
    }

    public void updateIdea(BookHighLight highLight) {
        saveIdea(highLight);
    }

    public void updateHighLight(BookHighLight highLight) {
        saveIdea(highLight);
    }

    /** The highlight's idea is gone (on the device and, if it was sent, on the server). */
    public void removeIdea(BookHighLight highLight) {
        if (highLight == null) {
            return;
        }
        if (highLight.unique != null) {
            highlights.remove(highLight.unique);
        }
        if (isOnlineBook() && highLight.unique != null) {
            HashMap<String, String> params = new HashMap<String, String>();
            params.put("bid", String.valueOf(bookItem.mBookID));
            params.put("unique", highLight.unique);
            request(URL.appendURLParam(URL.URL_BASE_PHP + PATH_DELETE), params, null);
        }
        notifyChanged(false, chapterOf(highLight));
    }

    /** Sends the highlight's idea: published unless {@code isPrivate}. */
    public void publishIdea(BookHighLight highLight, boolean isPrivate, SyncCallback callback) {
        if (highLight == null) {
            return;
        }
        IdeaBean idea = toIdea(highLight, chapterOf(highLight));
        idea.noteType = isPrivate ? IdeaBean.NOTE_TYPE_PRIVATE : IdeaBean.NOTE_TYPE_PUBLIC;
        send(idea, highLight.positionS, highLight.positionE, false, callback);
    }

    /** Sends the highlight's idea as it is now. */
    public void syncIdea(BookHighLight highLight, boolean isUpdate) {
        if (highLight == null) {
            return;
        }
        send(toIdea(highLight, chapterOf(highLight)), highLight.positionS, highLight.positionE, isUpdate, null);
    }

    /** Sends an own idea as it is now; {@code isUpdate} when the server has it already. */
    public void syncIdea(LocalIdeaBean bean, boolean isUpdate, SyncCallback callback) {
        if (bean == null) {
            return;
        }
        send(bean, bean.positionS, bean.positionE, isUpdate, callback);
    }

    /** Sends only the remark of an own idea the server has. */
    public void syncIdeaRemark(LocalIdeaBean bean, boolean isPrivate) {
        if (bean == null) {
            return;
        }
        int noteType = bean.noteType;
        bean.noteType = isPrivate ? IdeaBean.NOTE_TYPE_PRIVATE : IdeaBean.NOTE_TYPE_PUBLIC;
        send(bean, bean.positionS, bean.positionE, true, null);
        bean.noteType = noteType;
    }

    /** Sends a page idea with the given note type (1 private, 2 published). */
    public void syncPercentIdea(PercentIdeaBean bean, int noteType) {
        if (bean == null) {
            return;
        }
        bean.noteType = noteType;
        send(bean, bean.positionS, bean.positionE, true, null);
    }

    private void send(IdeaBean idea, String positionS, String positionE, boolean isUpdate,
                      final SyncCallback callback) {
        if (!isOnlineBook() || idea.unique == null) {
            if (callback != null) {
                callback.onSynced(false);
            }
            return;
        }
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("bid", String.valueOf(bookItem.mBookID));
        params.put("unique", idea.unique);
        params.put("chapterId", String.valueOf(idea.chapterId));
        params.put("groupId", String.valueOf(idea.getGroupId()));
        params.put("positionS", positionS == null ? "" : positionS);
        params.put("positionE", positionE == null ? "" : positionE);
        params.put("remark", idea.remark == null ? "" : idea.remark);
        params.put("summary", idea.summary == null ? "" : idea.summary);
        params.put("noteType", String.valueOf(idea.noteType));
        params.put("update", isUpdate ? "1" : "0");
        if (idea instanceof PercentIdeaBean) {
            params.put("percent", String.valueOf(((PercentIdeaBean) idea).percent));
        }
        request(URL.appendURLParam(URL.URL_BASE_PHP + PATH_PUBLISH), params, new BodyListener() {
            @Override
            public void onBody(JSONObject body) {
                if (callback != null) {
                    callback.onSynced(body != null);
                }
            }
        });
    }

    // ---------------------------------------------------------------- plumbing

    private void notifyChanged(boolean isAdd, Integer... chapterIds) {
        if (changeListener == null) {
            return;
        }
        ArrayList<Integer> ids = new ArrayList<Integer>();
        for (Integer id : chapterIds) {
            ids.add(id);
        }
        changeListener.onIdeaListChanged(isAdd, ids);
    }

    /** Gets the "body" of an answer with code 0, or null for any failure. */
    private interface BodyListener {
        void onBody(JSONObject body);
    }

    private static HttpChannel request(String url, Map<String, String> params, final BodyListener listener) {
        HttpChannel channel = new HttpChannel();
        channel.setOnHttpEventListener(new HttpEventListener2() {
            @Override
            public void onHttpEvent(HttpEvent event, int msgType, Object msgObj) {
                if (listener == null || (msgType != HttpEvent.EVENT_SUCCESS && msgType != HttpEvent.EVENT_FAIL)) {
                    return;
                }
                JSONObject body = null;
                if (msgType == HttpEvent.EVENT_SUCCESS) {
                    try {
                        JSONObject json = new JSONObject(String.valueOf(msgObj));
                        if (json.optInt("code", -1) == 0) {
                            body = json.optJSONObject("body");
                            if (body == null) {
                                body = new JSONObject();
                            }
                        }
                    } catch (Exception e) {
                        body = null;
                    }
                }
                listener.onBody(body);
            }
        });
        if (params == null) {
            channel.getUrlString(url);
        } else {
            channel.getUrlStringWithParams(url, params);
        }
        return channel;
    }

    private static String encode(String value) {
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (Exception e) {
            return "";
        }
    }
}
