package com.torbedor.iReader.read.ui;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.v4.util.ArrayMap;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import com.vellelor.iReader.dj.zhdu.R;
import com.torbedor.iReader.JNI.runtime.BookHighLight;
import com.torbedor.iReader.JNI.runtime.LayoutCore;
import com.torbedor.iReader.JNI.ui.JNIEventCallback;
import com.torbedor.iReader.JNI.ui.JNITokenLoader;
import com.torbedor.iReader.Platform.Collection.behavior.BEvent;
import com.torbedor.iReader.account.AccountIdeaSync;
import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.DeviceInfor;
import com.torbedor.iReader.app.GlobalObserver;
import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.cache.ImageContainer;
import com.torbedor.iReader.cache.ImageListener;
import com.torbedor.iReader.cache.VolleyLoader;
import com.torbedor.iReader.cache.base.ErrorVolley;
import com.torbedor.iReader.idea.ActionPanel;
import com.torbedor.iReader.idea.IdeaManager;
import com.torbedor.iReader.idea.bean.IdeaBean;
import com.torbedor.iReader.idea.bean.LocalIdeaBean;
import com.torbedor.iReader.idea.bean.PercentIdeaBean;
import com.torbedor.iReader.online.ui.ActivityOnline;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.plugin.dync.DyncPlugin;
import com.torbedor.iReader.read.Book.ReadBook;
import com.torbedor.iReader.read.Config.ConfigChanger;
import com.torbedor.iReader.tools.BitmapHelper;
import com.torbedor.iReader.tools.StringUtils;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.extension.view.AnimateCircleImageView;
import com.torbedor.iReader.ui.fragment.base.BaseFragment;
import com.torbedor.iReader.ui.presenter.BookBrowserPresenter;
import com.torbedor.iReader.uploadicon.AvatarUploadManager;
import com.torbedor.net.HttpChannel;
import com.torbedor.net.HttpEvent;
import com.torbedor.net.HttpEventListener2;
import ideastore.IdeaStore;
import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import org.json.JSONObject;

public class BookBrowserFragment extends BaseFragment<BookBrowserPresenter>
        implements JNIEventCallback, JNITokenLoader, GlobalObserver.EpubFontSwitchObserver, ReadUiCallback {

    public static boolean isDebugMode;

    // Sets the hardware button brightness through reflection where the platform has the field.
    static class ButtonBrightnessHelper {
        private static Field buttonBrightnessField;

        static boolean isButtonBrightnessSupported() {
            // Once the field has been found it is cached, so later checks skip reflection.
            if (buttonBrightnessField != null) return true;
            try {
                Class<?> layoutParamsClazz = Class.forName("android.view.WindowManager$LayoutParams");
                Field field = layoutParamsClazz.getField("buttonBrightness");
                buttonBrightnessField = field;
                return true;
            } catch (ClassNotFoundException e) {
                e.printStackTrace();
                return false;
            } catch (NoSuchFieldException e) {
                e.printStackTrace();
                return false;
            }
        }

        static void setButtonBrightness(WindowManager.LayoutParams layoutParams, float brightness) {
            // This does nothing until isButtonBrightnessSupported has succeeded at least once,
            // because that call fills the cached field.
            if (buttonBrightnessField == null) return;
            try {
                buttonBrightnessField.setFloat(layoutParams, brightness);
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            }
        }
    }

    class CancelFinishListener implements APP.CancelCallback {
        @Override
        public void onCancel(Object obj) {
            // The book is closed with result 2 before the activity finishes.
            BookBrowserFragment.this.closeBookWithResult(2);
            BookBrowserFragment.this.getActivity().finish();
        }
    }

    public class IdeaListAdapter extends BaseAdapter {
        private ArrayList<IdeaBean> ideas;
        private boolean isNightMode;
        private boolean showLikeCount;

        class PersonalPageClickListener implements View.OnClickListener {
            @Override
            public void onClick(View v) {
                IdeaBean tag = (IdeaBean) v.getTag();
                Bundle bundle = new Bundle();
                bundle.putString("userName", tag.getUserId());
                String userIcon = tag.isOrthersIdea() ? tag.getUserIcon() : Account.getInstance().getUserAvatar();
                bundle.putString("userIcon", userIcon);
                userIcon = tag.isOrthersIdea() ? tag.getUserAvatarUrl() : AvatarUploadManager.getInstance().getAvatarFrame().frameUrl;
                bundle.putString("avatarFrame", userIcon);
                DyncPlugin.startFragment(BookBrowserFragment.this.getActivity(), DyncPlugin.getPluginUri("pluginwebdiff_djbookdetail") + "/PersonalFragment", bundle, -1, true);
            }
        }

        private void bindIdeaHeader(final IdeaViewHolder holder, IdeaBean idea) {
            String userIcon = idea.isOrthersIdea() ? idea.getUserIcon() : Account.getInstance().getUserAvatar();
            String userAvatarUrl = idea.isOrthersIdea() ? idea.getUserAvatarUrl() : AvatarUploadManager.getInstance().getAvatarFrame().frameUrl;
            // The expected cache key is stored on the holder first, so the image callback can tell
            // whether the row still wants this avatar.
            holder.avatarUrl = PATH.getUsrHeadPicPath(userIcon);
            // The placeholder is set before loading, so a reused row never shows the previous
            // user's avatar.
            holder.avatarView.setImageResource(R.drawable.idea_default_avatar);
            holder.avatarView.setFrame(userAvatarUrl);
            // The network load runs only for a non-blank icon that belongs to another user, or to
            // the current account when it has an avatar.
            if (!StringUtils.isBlank(userIcon) && (idea.isOrthersIdea() || Account.getInstance().hasUserAvatar())) {
                VolleyLoader.getInstance().get(userIcon, holder.avatarUrl, new ImageListener() {
                    @Override
                    public void onResponse(ImageContainer imageContainer, boolean isImmediate) {
                        // The holder may have been reused for another avatar meanwhile.
                        if (!BitmapHelper.isRecycled(imageContainer.mBitmap) && imageContainer.mCacheKey.equals(holder.avatarUrl)) {
                            holder.avatarView.setImageBitmap(imageContainer.mBitmap);
                        }
                    }

                    @Override
                    public void onErrorResponse(ErrorVolley error) {
                    }
                });
            }
        }

        private void bindLikeButton(final ImageView likeView, final TextView likeCount, final TextView plusOne,
                                    final IdeaBean idea, final int position) {
            likeView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Type -1 is treated as no network. The check runs before the button is
                    // disabled, so nothing has to be re-enabled on this path.
                    if (DeviceInfor.getNetTypeImmediately(APP.getAppContext()) == -1) {
                        APP.showToast(APP.getString(R.string.booklist_detail_do_like_fail));
                        return;
                    }
                    // The button stays disabled until the request reports event 0 or 5, so a
                    // second tap cannot send a duplicate like while one is in flight.
                    likeView.setClickable(false);
                    // The UI changes optimistically here. idea.liked and idea.likeNum stay
                    // untouched until the server answers with code 0. For example, with likeNum 10
                    // and not liked, the view shows 11 while the bean still holds 10.
                    if (idea.liked) {
                        likeCount.setText(Util.getFormatNum(idea.likeNum - 1));
                        likeView.setImageResource(R.drawable.up_default);
                        likeCount.setTextColor(getResources().getColor(R.color.color_common_text_secondary));
                    } else {
                        plusOne.setVisibility(View.VISIBLE);
                        likeCount.setText(Util.getFormatNum(idea.likeNum + 1));
                        likeView.setImageResource(R.drawable.up_press);
                        likeCount.setTextColor(getResources().getColor(R.color.color_common_text_accent));
                        // The "+1" label rises 20dp over 300ms while fading out. At animated value
                        // 0.5 it sits half that distance up, at alpha 0.5.
                        final int finalDis = Util.dipToPixel2(APP.getAppContext(), 20);
                        ValueAnimator animation = ValueAnimator.ofFloat(new float[]{0.0f, 1.0f});
                        animation.setDuration(300);
                        animation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                            @Override
                            public void onAnimationUpdate(ValueAnimator animation) {
                                plusOne.setTranslationY(((float) (-finalDis)) * ((Float) animation.getAnimatedValue()).floatValue());
                                plusOne.setAlpha(1.0f - ((Float) animation.getAnimatedValue()).floatValue());
                            }
                        });
                        animation.addListener(new AnimatorListenerAdapter() {
                            @Override
                            public void onAnimationEnd(Animator animation) {
                                // INVISIBLE keeps the label's layout space, so the row does not
                                // shift when it hides.
                                plusOne.setVisibility(View.INVISIBLE);
                            }
                        });
                        animation.start();
                    }
                    Map<String, String> map = new HashMap();
                    map.put("circleId", idea.getCycleId());
                    map.put("topicId", idea.getTopicId());
                    AccountIdeaSync.addSignParams(map);
                    HttpChannel httpChannel = new HttpChannel();
                    httpChannel.setListener(new HttpEventListener2() {
                        @Override
                        public void onHttpEvent(HttpEvent event, int what, Object object) {
                            // Event 0 is handled as failure and event 5 as a response carrying the
                            // body. Every other event is ignored, and the button stays disabled
                            // for it.
                            switch (what) {
                                case 0:
                                    IreaderApplication.getInstance().getHandler().post(new Runnable() {
                                        @Override
                                        public void run() {
                                            likeView.setClickable(true);
                                        }
                                    });
                                    // liked has not changed yet, so it still tells whether the
                                    // failed request was a like or an unlike.
                                    if (idea.liked) {
                                        PluginRely.showToast((int) R.string.detail_vote_cancel_fail);
                                        return;
                                    } else {
                                        PluginRely.showToast((int) R.string.detail_vote_fail);
                                        return;
                                    }
                                case 5:
                                    IreaderApplication.getInstance().getHandler().post(new Runnable() {
                                        @Override
                                        public void run() {
                                            likeView.setClickable(true);
                                        }
                                    });
                                    // With a null body the button is re-enabled and nothing else
                                    // is updated.
                                    if (object != null) {
                                        final String data = (String) object;
                                        IreaderApplication.getInstance().getHandler().post(new Runnable() {
                                            @Override
                                            public void run() {
                                                try {
                                                    // Code 0 is the only success. Here the bean flips
                                                    // liked and moves likeNum by one to match what the
                                                    // view already shows. Any other code falls through
                                                    // to restore the view from the unchanged bean.
                                                    if (new JSONObject(data).optInt("code") == 0) {
                                                        if (idea.liked) {
                                                            idea.liked = false;
                                                            APP.showToast((int) R.string.detail_vote_cancel_success);
                                                            IdeaBean ideaBean = idea;
                                                            ideaBean.likeNum--;
                                                            ArrayMap<String, String> map = new ArrayMap();
                                                            map.put("page_type", "reading");
                                                            map.put("page_name", "书籍阅读页");
                                                            map.put("page_key", String.valueOf(BookBrowserFragment.this.book.getBookItem().mBookID));
                                                            map.put("cli_res_type", "unlike");
                                                            map.put("cli_res_name", "取消点赞");
                                                            map.put("cli_res_id", idea.getId());
                                                            // position is the value captured when the row was
                                                            // bound. It is reported as the clicked item's
                                                            // position.
                                                            map.put("cli_res_pos", String.valueOf(position));
                                                            map.put("block_type", "window");
                                                            map.put("block_name", "想法弹窗");
                                                            BEvent.clickEvent(map, true, null);
                                                            return;
                                                        }
                                                        idea.liked = true;
                                                        APP.showToast((int) R.string.detail_vote_success);
                                                        IdeaBean ideaBean2 = idea;
                                                        ideaBean2.likeNum++;
                                                        ArrayMap<String, String> map2 = new ArrayMap();
                                                        map2.put("page_type", "reading");
                                                        map2.put("page_name", "书籍阅读页");
                                                        map2.put("page_key", String.valueOf(BookBrowserFragment.this.book.getBookItem().mBookID));
                                                        map2.put("cli_res_type", "like");
                                                        map2.put("cli_res_name", "点赞");
                                                        map2.put("cli_res_pos", String.valueOf(position));
                                                        map2.put("cli_res_id", idea.getId());
                                                        map2.put("block_type", "window");
                                                        map2.put("block_name", "想法弹窗");
                                                        BEvent.clickEvent(map2, true, null);
                                                        return;
                                                    }
                                                    // The bean was not modified, so re-rendering from it
                                                    // undoes the optimistic count, icon and colour set
                                                    // on click.
                                                    likeCount.setText(Util.getFormatNum(idea.likeNum));
                                                    if (idea.liked) {
                                                        likeView.setImageResource(R.drawable.up_press);
                                                        likeCount.setTextColor(getResources().getColor(R.color.color_common_text_accent));
                                                        APP.showToast((int) R.string.detail_vote_cancel_fail);
                                                        return;
                                                    }
                                                    likeView.setImageResource(R.drawable.up_default);
                                                    likeCount.setTextColor(getResources().getColor(R.color.color_common_text_secondary));
                                                    APP.showToast((int) R.string.detail_vote_fail);
                                                } catch (Exception e) {
                                                    likeCount.setText(Util.getFormatNum(idea.likeNum));
                                                    if (idea.liked) {
                                                        likeView.setImageResource(R.drawable.up_press);
                                                        likeCount.setTextColor(getResources().getColor(R.color.color_common_text_accent));
                                                        APP.showToast((int) R.string.detail_vote_cancel_fail);
                                                    } else {
                                                        likeView.setImageResource(R.drawable.up_default);
                                                        likeCount.setTextColor(getResources().getColor(R.color.color_common_text_secondary));
                                                        APP.showToast((int) R.string.detail_vote_fail);
                                                    }
                                                }
                                            }
                                        });
                                        return;
                                    }
                                    return;
                                default:
                                    return;
                            }
                        }
                    });
                    // The map has already been passed through AccountIdeaSync.addSignParams before
                    // it is posted.
                    httpChannel.post(URL.appendURLParamNoSign(URL.URL_PRAISE_IDEA), map);
                }
            });
        }

        private void onIdeaClicked(final IdeaBean bean, int index) {
            // Rapid repeat taps are ignored.
            if (!Util.inQuickClick()) {
                final boolean wasPrivated;
                // Private ideas open the local editor. All other ideas open their detail page in
                // ActivityOnline.
                if (bean.isPrivate()) {
                    // Inside this branch bean.isPrivate() is true, so wasPrivated is always false
                    // here, and every later test on it evaluates with that value.
                    wasPrivated = !bean.isPrivate();
                    // The emptiness of the remark is captured before editing, because the editor
                    // callback overwrites it.
                    final boolean isOldParagraphEmpty = TextUtils.isEmpty(bean.getRemark());
                    boolean edit = true;
                    // Editing is allowed only for an opened book whose item has a positive
                    // mBookID.
                    if (BookBrowserFragment.this.book == null || BookBrowserFragment.this.book.getBookItem() == null) {
                        edit = false;
                    } else if (BookBrowserFragment.this.book.getBookItem().mBookID <= 0) {
                        edit = false;
                    }
                    Bundle bundle = ActionPanel.createBundle(bean.getSummary(), bean.getRemark(), true, edit);
                    BookBrowserFragment.this.saveIdeaBundle(bundle);
                    BookBrowserFragment.this.ideaDialog = new ActionPanel(BookBrowserFragment.this.getActivity(), new ActionPanel.IdeaEditListener() {
                        @Override
                        public void onIdeaEdited(String remark, String summary, boolean noteType) {
                            // Commits when the new remark is empty, differs from the stored one,
                            // or the private flag changed. A non-empty, unchanged remark with the
                            // same type is a no-op.
                            if (TextUtils.isEmpty(remark) || !remark.equals(bean.getRemark())
                                    || bean.isPrivate() != noteType) {
                                ((LocalIdeaBean) bean).summary = summary;
                                ((LocalIdeaBean) bean).style = System.currentTimeMillis();
                                boolean isEmptyReplace = TextUtils.isEmpty(remark);
                                // noteType is stored as 1 for true and 2 for false. Percent ideas
                                // are written through IdeaStore, and the others through
                                // book.updateIdeaRemark.
                                if (bean.isPercent()) {
                                    ((PercentIdeaBean) bean).noteType = noteType ? 1 : 2;
                                    ((PercentIdeaBean) bean).style = System.currentTimeMillis();
                                    ((PercentIdeaBean) bean).remark = remark;
                                    IdeaStore.getInstance().updatePercentIdea((PercentIdeaBean) bean);
                                } else {
                                    ((BookHighLight) bean).mIdea.noteType = noteType ? 1 : 2;
                                    BookBrowserFragment.this.book.updateIdeaRemark((LocalIdeaBean) bean, remark);
                                }
                                // Highlights are also updated in ideaManager, whichever store
                                // saved the remark.
                                if (bean instanceof BookHighLight) {
                                    BookBrowserFragment.this.ideaManager.updateHighLight((BookHighLight) bean);
                                }
                                // A save with noteType true re-applies the layout config and
                                // refreshes the ideas, then returns before any sync call or
                                // setIdeaContent.
                                if (!wasPrivated && noteType) {
                                    BookBrowserFragment.this.layoutCore.applyConfigChange();
                                    BookBrowserFragment.this.refreshIdeas();
                                    return;
                                }
                                if (!noteType) {
                                    // Parsed as (isOldParagraphEmpty && !isEmptyReplace) ||
                                    // !wasPrivated. With wasPrivated false this is always true, so
                                    // syncIdea below receives false.
                                    boolean isNewIdea = isOldParagraphEmpty && !isEmptyReplace || !wasPrivated;
                                    BookBrowserFragment.this.ideaManager.syncIdea((LocalIdeaBean) bean, !isNewIdea, null);
                                    if (bean instanceof PercentIdeaBean && !wasPrivated) {
                                        BookBrowserFragment.this.ideaManager.syncPercentIdea((PercentIdeaBean) bean, 1);
                                    }
                                } else {
                                    BookBrowserFragment.this.ideaManager.syncIdea((LocalIdeaBean) bean, true, null);
                                    if (!isEmptyReplace) {
                                        BookBrowserFragment.this.ideaManager.syncIdeaRemark((LocalIdeaBean) bean, false);
                                    }
                                    if (bean instanceof PercentIdeaBean) {
                                        BookBrowserFragment.this.ideaManager.syncPercentIdea((PercentIdeaBean) bean, 2);
                                    }
                                }
                                BookBrowserFragment.this.refreshIdeas();
                                BookBrowserFragment.this.setIdeaContent(remark, summary, noteType);
                            }
                        }
                    }, bundle);
                    BookBrowserFragment.this.ideaDialog.show();
                    BookBrowserFragment.this.mControl.dissmiss(900000002);
                } else {
                    Intent intent = new Intent(BookBrowserFragment.this.getActivity(), ActivityOnline.class);
                    String unique;
                    String id;
                    String url;
                    // Another user's idea formats id, cycle id, book id and unique into its URL.
                    // An own idea formats book id and unique. In both cases unique is URL-encoded
                    // as UTF-8.
                    if (bean.isOrthersIdea()) {
                        try {
                            id = bean.getId();
                            unique = URLEncoder.encode(bean.getUnique(), "utf-8");
                            url = String.format(URL.URL_IDEA_OTHER_DETAIL + "&key=" + "BIDEA" + id, new Object[]{id, bean.getCycleId(), String.valueOf(BookBrowserFragment.this.book.getBookItem().mBookID), unique});
                            intent.putExtra("url", URL.appendURLParam(url));
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                        }
                    } else {
                        try {
                            id = String.valueOf(BookBrowserFragment.this.book.getBookItem().mBookID);
                            unique = URLEncoder.encode(bean.getUnique(), "utf-8");
                            url = String.format(URL.URL_IDEA_OWNER_DETAIL + "&key=" + "BIDEA" + id, new Object[]{id, unique});
                            intent.putExtra("url", URL.appendURLParam(url));
                        } catch (UnsupportedEncodingException e2) {
                            e2.printStackTrace();
                        }
                    }
                    // The detail page is opened for result with request code 4099.
                    BookBrowserFragment.this.startActivityForResult(intent, 4099);
                    Util.overridePendingTransition(BookBrowserFragment.this.getActivity(), R.anim.push_left_in, R.anim.push_left_out);
                }
                // Both analytics events are sent for either branch, after the editor or page has
                // been opened.
                ArrayMap<String, String> arrayMap = new ArrayMap();
                arrayMap.put("idear id", bean.getId());
                arrayMap.put("pca", "readingMenu");
                BEvent.event("contEntra_user", arrayMap);
                ArrayMap<String, String> map = new ArrayMap();
                map.put("page_type", "reading");
                map.put("page_name", "书籍阅读页");
                // This reads book.getBookItem() with no null check, unlike the guard used for the
                // edit flag.
                map.put("page_key", String.valueOf(BookBrowserFragment.this.book.getBookItem().mBookID));
                map.put("cli_res_type", "note");
                map.put("cli_res_name", "想法");
                map.put("block_type", "window");
                map.put("block_name", "想法弹窗");
                map.put("cli_res_pos", String.valueOf(index));
                map.put("cli_res_id", bean.getId());
                BEvent.clickEvent(map, true, null);
            }
        }

        @Override
        public long getItemId(int position) {
            // Item ids equal positions, so they are only stable while the list order is unchanged.
            return (long) position;
        }
    }

    public interface IdeaListCallback {
        void onIdeasReady(ListView listView, ArrayList<IdeaBean> arrayList);

        void onLoadStart();
    }

    class ExtraKeys {
        static final String KEY_BEFORE_CLOSE = "before_close";
        static final String KEY_CALLBACK = "callback";
        static final String KEY_DATA = "data";
        static final String KEY_LOCATION = "location";
    }

    private class IdeaFooterController implements IdeaManager.IdeaLoadListener {
        private IdeaListCallback mCallback;
        private boolean mIsOwnerList;
        private WeakReference<View> footerRef;
        private WeakReference<ListView> listViewRef;
        private WeakReference<Resources> resourcesRef;
        private WeakReference<TextView> tipViewRef;

        public void setCallback(IdeaListCallback callback) {
            this.mCallback = callback;
        }

        public IdeaFooterController(ListView listView, TextView tipView, Resources resources, View footer,
                                    boolean isOwnerList) {
            // Weak references keep a pending load from holding the list, tip and footer views
            // alive.
            this.listViewRef = new WeakReference(listView);
            this.tipViewRef = new WeakReference(tipView);
            this.resourcesRef = new WeakReference(resources);
            this.footerRef = new WeakReference(footer);
            this.mIsOwnerList = isOwnerList;
        }

        @Override
        public void onIdeaLoaded(boolean isSuccess, ArrayList<IdeaBean> resultList, int page, int pageSize, boolean isLastPage) {
            // If any of the list, tip view or resources has been collected, the result is dropped
            // and nothing is touched.
            if (this.listViewRef != null) {
                if (!(this.listViewRef.get() == null || this.tipViewRef == null || this.tipViewRef.get() == null)) {
                    if (this.resourcesRef != null) {
                        if (this.resourcesRef.get() != null) {
                            if (isSuccess) {
                                IdeaListAdapter adapter = BookBrowserFragment.this.getIdeaAdapter((ListView) this.listViewRef.get(), this.mIsOwnerList);
                                if (!(adapter == null || resultList == null || resultList.size() <= 0)) {
                                    // Read before updateIdeaList, so onIdeasReady fires only when
                                    // page 1 lands in an adapter that was empty.
                                    boolean coverable = adapter.getCount() == 0;
                                    adapter.updateIdeaList(resultList, page);
                                    if (coverable && page == 1) {
                                        // mCallback is used without a null check, so setCallback
                                        // must run before a first page with results arrives.
                                        this.mCallback.onIdeasReady(this.listViewRef.get(), resultList);
                                    }
                                }
                                // The loading footer is added only after the first page, and only
                                // when more pages follow.
                                if (!isLastPage && page == 1) {
                                    BookBrowserFragment.this.showFooterLoading(this.listViewRef.get(), this.footerRef.get());
                                }
                                // After the last page, further loading stops and the scroll
                                // listener that triggers it is removed.
                                if (isLastPage) {
                                    BookBrowserFragment.this.ideaLoadStopped = true;
                                    ((ListView) this.listViewRef.get()).setOnScrollListener(null);
                                    // Lists of 15 or more keep the footer, showing the end-of-list
                                    // text. Shorter lists drop the footer entirely.
                                    if (adapter.getCount() >= 15) {
                                        BookBrowserFragment.this.showFooterError(this.listViewRef.get(), (View) this.footerRef.get(), APP.getResources().getString(R.string.idea_loading_end));
                                    } else if (((ListView) this.listViewRef.get()).getFooterViewsCount() > 0) {
                                        try {
                                            ((ListView) this.listViewRef.get()).removeFooterView((View) this.footerRef.get());
                                        } catch (Throwable th) {
                                            // If removing the footer throws, hiding it with GONE
                                            // gives the same visible result.
                                            if (this.footerRef.get() != null) {
                                                ((View) this.footerRef.get()).setVisibility(View.GONE);
                                            }
                                        }
                                    }
                                } else {
                                    BookBrowserFragment.this.ideaLoadStopped = false;
                                }
                                // The empty-state tip appears only when page 1 returned nothing
                                // and the adapter is still empty. The list is made INVISIBLE, so
                                // it keeps its space.
                                if ((resultList == null || resultList.size() == 0) && page <= 1 && adapter.getCount() == 0) {
                                    ((ListView) this.listViewRef.get()).setVisibility(View.INVISIBLE);
                                    ((TextView) this.tipViewRef.get()).setText(((Resources) this.resourcesRef.get()).getString(R.string.idea_delete_all));
                                } else {
                                    ((TextView) this.tipViewRef.get()).setText("");
                                }
                                ((TextView) this.tipViewRef.get()).setEnabled(false);
                                return;
                            }
                            // Any failed page stops loading. The footer, if attached, becomes a
                            // retry control bound to the same callback.
                            BookBrowserFragment.this.ideaLoadStopped = true;
                            if (((ListView) this.listViewRef.get()).getFooterViewsCount() > 0) {
                                BookBrowserFragment.this.setFooterRetry((ListView) this.listViewRef.get(), (View) this.footerRef.get(), this.mCallback);
                            }
                            // The error tip is shown and enabled only when page 1 failed and
                            // nothing is listed yet. Failures on later pages leave the tip alone.
                            if (page <= 1) {
                                // Items already shown from earlier data suppress the error tip.
                                if (((ListView) this.listViewRef.get()).getAdapter().getCount() > 0) {
                                    ((TextView) this.tipViewRef.get()).setEnabled(false);
                                    ((TextView) this.tipViewRef.get()).setText("");
                                    return;
                                }
                                ((TextView) this.tipViewRef.get()).setEnabled(true);
                                ((TextView) this.tipViewRef.get()).setText(((Resources) this.resourcesRef.get()).getString(R.string.idea_loading_error));
                                return;
                            }
                            return;
                        }
                    }
                }
            }
        }
    }

    private static class IdeaViewHolder {
        public AnimateCircleImageView avatarView;
        public String avatarUrl;
        public ImageView authorIconView;
        public TextView authorView;
        public TextView authorView2;
        public ImageView backIcon;
        public ViewGroup container;
        public TextView countView;
        public View divider;
        public ImageView leftIcon;
        public ImageView rightIcon;
        public TextView subtitleView;
        public TextView titleView;
    }

    private IdeaManager ideaManager;
    private boolean ideaLoadStopped = false;
    private boolean needRefresh;
    public ConfigChanger configChanger;
    private ActionPanel ideaDialog;
    private boolean bookOpened;
    public boolean isAutoScroll;
    public ReadBook book;
    public String bookPath;
    private Rect visibleRect;
    private long mStartTime;
    public static boolean sNightMode;
    public LayoutCore layoutCore;

}
