package com.torbedor.iReader.read.ui;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import com.vellelor.iReader.dj.zhdu.R;
import com.torbedor.iReader.JNI.runtime.LayoutCore;
import com.torbedor.iReader.JNI.ui.JNIEventCallback;
import com.torbedor.iReader.JNI.ui.JNIHtmlItem;
import com.torbedor.iReader.JNI.ui.JNIMessageStrs;
import com.torbedor.iReader.JNI.ui.JNITokenLoader;
import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.Device;
import com.torbedor.iReader.app.GlobalObserver;
import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.cache.VolleyLoader;
import com.torbedor.iReader.guide.GuideView;
import com.torbedor.iReader.idea.IdeaManager;
import com.torbedor.iReader.idea.bean.IdeaBean;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.plugin.dync.DyncPlugin;
import com.torbedor.iReader.read.Book.AbsBook;
import com.torbedor.iReader.read.Config.ConfigChanger;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.StringUtils;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.extension.view.AnimateCircleImageView;
import com.torbedor.iReader.ui.fragment.base.BaseFragment;
import com.torbedor.iReader.ui.presenter.BookBrowserPresenter;
import com.torbedor.iReader.ui.view.DrawableCover;
import com.torbedor.iReader.uploadicon.AvatarUploadManager;
import com.torbedor.iReader.voice.entity.BookBrowserAudioBean;
import com.torbedor.net.AbsHttpChannel;
import com.torbedor.net.HttpChannel;
import com.torbedor.net.HttpEventListener2;
import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.util.ArrayList;
import menu.MenuPanel;
import org.json.JSONObject;
import pagead.PageAdInfo;
import popup.PopupManager;
import reward.RewardManager;
import task.Task;
import task.TaskCallback;

public class BookBrowserFragment extends BaseFragment<BookBrowserPresenter> implements JNIEventCallback, JNITokenLoader, GlobalObserver.EpubFontSwitchObserver, ReadUiCallback {
    public static boolean sFlag;
    public static boolean sStatus;
    public static final String DICT_DIR = "dict";
    public static final String DICT_FILE = "dict.utf8.xdb";
    private static int sCount;
    private boolean started;
    private boolean loaded;
    private String bookId;
    private boolean paused;
    private GuideView guideHelper;
    public boolean flag;
    private FrameLayout rootLayout;
    private InsertPageAdContainerFrameLayout insertPageAdContainer;
    private RectF adRect;
    private boolean insertAdVisible;
    private PageAdInfo pageAdInfo;
    private View rootView;
    private boolean audioCheckPosted;
    private BookBrowserAudioLayout audioLayout;
    private ValueAnimator animator;
    private boolean audioInfoRequested;
    private boolean hasAudioInfo;
    private BookBrowserAudioBean audioBean;
    public LayoutCore layoutCore;
    public ConfigChanger configChanger;
    public BookView bookView;
    public AbsBook book;
    public String currentPath;
    private boolean opened;
    private long lastTime;
    private Rect viewRect;
    private int lastIndex = -1;
    public MotionEvent lastEvent = null;
    public String lastText = "";
    /**
     * -1 until set. IdeaRefreshListener compares it with the changed idea types.
     */
    private int currentIdeaId = -1;
    private int[] insets = {0, 0, 0, 0};
    private int currentMode = BookBrowserFragment.sDefaultFlag;
    private int offset = 0;
    private boolean insertAdEnabled = true;
    boolean handled = false;

    public interface IdeaListCallback {
        void onEmpty();

        void onIdeasLoaded(ListView listView, ArrayList<IdeaBean> ideas);
    }

    /**
     * Always returns null, so no page ad item is supplied.
     */
    @Override
    public JNIHtmlItem onLoadPageAdHtml(int pageType, int index, RectF rectf, RectF rectf2, int z, boolean insertAd) {
        return null;
    }

    @Override
    public void onNightChanged() {
    }

    class ExtraKeys {
        static final String KEY_DATA = "data";
        static final String KEY_LOCATION = "location";
        static final String KEY_CALLBACK = "callback";
        static final String KEY_BEFORE_CLOSE = "before_close";
    }

    private static class IdeaViewHolder {
        public ViewGroup container;
        public TextView titleView;
        public AnimateCircleImageView avatarView;
        public ImageView leftIcon;
        public ImageView backIcon;
        public TextView authorView;
        public TextView subtitleView;
        public ImageView rightIcon;
        public TextView authorView2;
        public ImageView authorIconView;
        public String avatarUrl;
        public View divider;
        public TextView countView;
    }

    private static class ExtendedIdeaViewHolder extends IdeaViewHolder {
        public TextView extraText;
    }

    public class IdeaListAdapter extends BaseAdapter {
        private ArrayList<IdeaBean> ideas;
        private boolean isNightMode;
        private boolean showLikeCount;

        class PersonalPageClickListener implements View.OnClickListener {
            @Override
            public void onClick(View v) {
                IdeaBean mIdeaBean = (IdeaBean) v.getTag();
                Bundle bundle = new Bundle();
                bundle.putString("userName", mIdeaBean.getUserId());
                // For the user's own idea, the current account's avatar and frame are passed
                // instead of the values stored in the bean.
                bundle.putString("userIcon", mIdeaBean.isOrthersIdea() ? mIdeaBean.getUserIcon() : Account.getInstance().getAvatarUrl());
                bundle.putString("avatarFrame", mIdeaBean.isOrthersIdea() ? mIdeaBean.getUserAvatarUrl() : AvatarUploadManager.getInstance().getAvatarInfo().frameUrl);
                DyncPlugin.openPage(getActivity(), DyncPlugin.buildPluginUri("pluginwebdiff_djbookdetail") + "/" + "PersonalFragment", bundle, -1, true);
            }
        }

        /**
         * One listener serves all rows; it reads the IdeaBean from the tag of the clicked view.
         */
        private PersonalPageClickListener userClickListener = new PersonalPageClickListener();

        public IdeaListAdapter(ArrayList<IdeaBean> data, boolean isNightMode, boolean isShowCount) {
            ideas = data;
            this.isNightMode = isNightMode;
            this.showLikeCount = isShowCount;
        }

        public void setNightMode(boolean nightMode) {
            isNightMode = nightMode;
        }

        /**
         * Rules: null data empties the list. If the list is empty or type is 1, the list is
         * replaced by a shallow copy of data; an empty data list then leaves the current list as
         * it is. Otherwise what Util.getDifferent returns is appended to the current list. Because
         * of the copy, later changes to the caller's list do not reach the adapter.
         */
        public synchronized void updateIdeaList(ArrayList<IdeaBean> data, int type) {
            if (data == null) {
                ideas = null;
            } else if (ideas == null || ideas.size() == 0 || type == 1) {
                if (data.size() > 0) {
                    ideas = (ArrayList<IdeaBean>) data.clone();
                }
            } else {
                ideas.addAll(Util.getDifferent(ideas, (ArrayList<IdeaBean>) data.clone()));
            }
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return ideas == null ? 0 : ideas.size();
        }

        @Override
        public Object getItem(int position) {
            // Returns the position, not the IdeaBean.
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            // getCount returns 0 while ideas is null, so getView is only called with a list
            // present.
            final IdeaBean idea = ideas.get(position);
            IdeaViewHolder holder;
            // Rows are recycled. A new row gets its holder stored as the view tag by
            // bindViewHolder, and a reused row reads it back.
            if (convertView == null) {
                holder = new IdeaViewHolder();
                convertView = View.inflate(getActivity(), R.layout.list_item_idea, null);
                bindViewHolder(holder, convertView);
            } else {
                holder = (IdeaViewHolder) convertView.getTag();
            }

            // Colours, visibility and margins are set on every bind, in both branches, because a
            // recycled row still carries the last idea's state.
            if (isNightMode) {
                holder.titleView.setTextColor(APP.getResources().getColor(R.color.color_dark_text_tertiary));
                holder.authorView2.setTextColor(APP.getResources().getColor(R.color.color_dark_text_secondary));
            } else {
                holder.titleView.setTextColor(APP.getResources().getColor(R.color.color_common_text_tertiary));
                holder.authorView2.setTextColor(APP.getResources().getColor(R.color.color_common_text_primary));
            }
            holder.leftIcon.setVisibility(idea.isPrivate() ? View.VISIBLE : View.INVISIBLE);

            if (!idea.isPrivate() && showLikeCount) {
                holder.backIcon.setVisibility(View.VISIBLE);
                holder.authorView.setVisibility(idea.level > 0 ? View.VISIBLE : View.INVISIBLE);
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) holder.backIcon.getLayoutParams();
                if (idea.is_vip) {
                    holder.backIcon.setImageResource(R.drawable.vip_list);
                    params.rightMargin = Util.dipToPixel2(getActivity(), 5);
                } else {
                    holder.backIcon.setImageDrawable(null);
                    params.rightMargin = 0;
                }
                holder.authorView.setText("LV" + idea.level);

                // The like icon and count are shown only when the idea has both a cycle id and a
                // topic id.
                if (!TextUtils.isEmpty(idea.getCycleId()) && !TextUtils.isEmpty(idea.getTopicId())) {
                    holder.rightIcon.setVisibility(View.VISIBLE);
                    holder.subtitleView.setVisibility(View.VISIBLE);
                    if (idea.isAuthor) {
                        holder.authorIconView.setVisibility(View.VISIBLE);
                        RelativeLayout.LayoutParams iconParams = (RelativeLayout.LayoutParams) holder.authorIconView.getLayoutParams();
                        // Passing 0 removes ALIGN_PARENT_RIGHT so LEFT_OF the like icon can place
                        // the author icon.
                        iconParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 0);
                        iconParams.addRule(RelativeLayout.LEFT_OF, holder.rightIcon.getId());
                    } else {
                        holder.authorIconView.setVisibility(View.INVISIBLE);
                    }
                    if (idea.liked) {
                        holder.rightIcon.setImageResource(R.drawable.up_press);
                        holder.subtitleView.setTextColor(getResources().getColor(R.color.color_common_text_accent));
                    } else {
                        holder.rightIcon.setImageResource(R.drawable.up_default);
                        holder.subtitleView.setTextColor(getResources().getColor(R.color.color_common_text_secondary));
                    }
                    holder.rightIcon.setClickable(true);
                    bindLikeButton(holder.rightIcon, holder.subtitleView, holder.countView, idea, position);
                    holder.subtitleView.setText(Util.getFormatNum(idea.likeNum));
                    holder.authorView.setTag(idea);
                    holder.backIcon.setTag(idea);
                    holder.authorView.setOnClickListener(userClickListener);
                    holder.backIcon.setOnClickListener(userClickListener);
                } else {
                    holder.rightIcon.setVisibility(View.INVISIBLE);
                    holder.subtitleView.setVisibility(View.INVISIBLE);
                    if (idea.isAuthor) {
                        holder.authorIconView.setVisibility(View.VISIBLE);
                        RelativeLayout.LayoutParams params2 = (RelativeLayout.LayoutParams) holder.authorIconView.getLayoutParams();
                        params2.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                    } else {
                        holder.authorIconView.setVisibility(View.INVISIBLE);
                    }
                }
            } else {
                holder.rightIcon.setVisibility(View.INVISIBLE);
                holder.subtitleView.setVisibility(View.INVISIBLE);
                holder.authorIconView.setVisibility(View.INVISIBLE);
                holder.backIcon.setVisibility(View.INVISIBLE);
                holder.authorView.setVisibility(View.INVISIBLE);
            }

            holder.titleView.setText(idea.getNickName());
            holder.authorView2.setText(idea.getRemarkFormat() == null ? idea.getRemark() : idea.getRemarkFormat());
            // The divider is hidden only on the last row of a list shorter than 15. With 3 items,
            // rows 0 and 1 show it and row 2 does not; with 15 items every row shows it.
            holder.divider.setVisibility(((position != this.getCount() - 1) || (this.getCount() >= 15)) ? View.VISIBLE : View.INVISIBLE);
            bindIdeaHeader(holder, idea);
            holder.titleView.setTag(idea);
            holder.avatarView.setTag(idea);
            holder.titleView.setOnClickListener(userClickListener);
            holder.avatarView.setOnClickListener(userClickListener);

            // A new listener per bind captures this idea and position, so a recycled row never
            // reports the idea it showed before.
            holder.container.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onIdeaClicked(idea, position);
                }
            });
            return convertView;
        }

        private void bindViewHolder(IdeaViewHolder holder, View view) {
            holder.container = (ViewGroup) view.findViewById(R.id.layoutRoot);
            holder.titleView = (TextView) view.findViewById(R.id.tv_user);
            holder.avatarView = (AnimateCircleImageView) view.findViewById(R.id.iv_avatar);
            holder.leftIcon = (ImageView) view.findViewById(R.id.iv_permission);
            holder.subtitleView = (TextView) view.findViewById(R.id.tv_up);
            holder.rightIcon = (ImageView) view.findViewById(R.id.iv_up);
            holder.backIcon = (ImageView) view.findViewById(R.id.iv_vip);
            holder.authorView = (TextView) view.findViewById(R.id.tv_level);
            holder.authorIconView = (ImageView) view.findViewById(R.id.iv_author);
            holder.authorView2 = (TextView) view.findViewById(R.id.tv_content);
            holder.divider = view.findViewById(R.id.divide_line);
            holder.countView = (TextView) view.findViewById(R.id.tv_count_anim);
            // Every new row starts with the default avatar drawable.
            Bitmap defaultAvatar = VolleyLoader.getInstance().get(getActivity(), R.drawable.idea_default_avatar);
            DrawableCover cover = new DrawableCover(getActivity(), null, defaultAvatar, null, -1);
            holder.avatarView.setImageDrawable(cover);
            view.setTag(holder);
        }
    }

    class CancelFinishListener implements APP.CancelCallback {
        @Override
        public void onCancel(Object data) {
            // The book is closed with result 2 before the activity finishes.
            closeBookWithResult(2);
            getActivity().finish();
        }
    }

    private static class IdeaRefreshListener implements IdeaManager.IdeaChangeListener {
        private WeakReference<BookBrowserFragment> fragmentRef;

        public IdeaRefreshListener(BookBrowserFragment fragment) {
            this.fragmentRef = new WeakReference<>(fragment);
        }

        @Override
        public void onIdeaListChanged(boolean success, ArrayList<Integer> types) {
            if (fragmentRef == null || fragmentRef.get() == null || fragmentRef.get().layoutCore == null) {
                return;
            }
            // The ideas are re-laid out only when the changed types include the idea type this
            // fragment currently shows.
            if (types.contains(fragmentRef.get().currentIdeaId)) {
                fragmentRef.get().layoutCore.applyConfigChange();
                fragmentRef.get().refreshIdeas();
            }
        }
    }

    /**
     * Reads the buttonBrightness field of WindowManager.LayoutParams by reflection. A field that
     * is found is cached for later calls. A failed lookup leaves the cache null, so the next call
     * looks again.
     */
    static class ButtonBrightnessHelper {
        private static Field buttonBrightnessField = null;

        static boolean isButtonBrightnessSupported() {
            if (buttonBrightnessField != null) {
                return true;
            }
            try {
                Class<?> layoutParamsClass = Class.forName("android.view.WindowManager$LayoutParams");
                Field field = layoutParamsClass.getField("buttonBrightness");
                buttonBrightnessField = field;
                return true;
            } catch (ClassNotFoundException e) {
                e.printStackTrace();
                return false;
            } catch (NoSuchFieldException e2) {
                e2.printStackTrace();
                return false;
            }
        }

        /**
         * Does nothing unless isButtonBrightnessSupported has already found the field.
         */
        static void setButtonBrightness(WindowManager.LayoutParams params, float brightness) {
            if (buttonBrightnessField == null) {
                return;
            }
            try {
                buttonBrightnessField.setFloat(params, brightness);
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e2) {
                e2.printStackTrace();
            }
        }
    }

    private void claimReward(String url, final AlertDialog dialog, final int type) {
        final HttpChannel channel = new HttpChannel();
        // Cancelling the progress dialog cancels the request, so no event handler runs for it
        // afterwards.
        APP.showProgressDialog("\u9886\u53d6\u4e2d...", new APP.CancelCallback() {
            @Override
            public void onCancel(Object data) {
                channel.cancel();
            }
        });
        // Event 0 closes both the progress dialog and the reward dialog. Event 5 with a String
        // body shows the "msg" field from it and starts the reward query. Any other event is
        // ignored, and the progress dialog stays up.
        channel.setOnHttpEventListener(new HttpEventListener2() {
            @Override
            public void onHttpEvent(AbsHttpChannel httpChannel, int eventType, final Object data) {
                if (eventType != 0) {
                    if (eventType == 5) {
                        APP.hideProgressDialog();
                        if (data != null && data instanceof String) {
                            // The toast, the dialog and the reward query are posted to the
                            // application handler instead of running inside the HTTP callback.
                            IreaderApplication.getInstance().getHandler().post(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        APP.showToast(new JSONObject((String) data).optString("msg"));
                                        dialog.cancel();
                                        RewardManager.getInstance().queryReward(book.getBookItem().mBookID, type, new TaskCallback() {
                                            @Override
                                            public void onComplete(Task task, boolean success, Object result) {
                                                APP.hideProgressDialog();
                                                if (success) {
                                                    APP.sendMessage(90073, Integer.valueOf(type));
                                                } else {
                                                    APP.sendMessage(90072, book.getBookItem().mBookID, type);
                                                }
                                            }
                                        }, true);
                                    } catch (Exception e) {
                                        // a malformed response is ignored
                                    }
                                }
                            });
                        }
                    }
                } else {
                    APP.hideProgressDialog();
                    dialog.cancel();
                }
            }
        });
        channel.request(URL.appendURLParam(url));
    }

    private boolean hidePopups(boolean animate) {
        boolean popupHidden = PopupManager.getInstance().hidePopup(animate);
        // Both results are taken into locals first, so hasPendingOverlay runs even when a popup
        // was already hidden; "||" on the calls would skip it.
        boolean overlayHandled = hasPendingOverlay();
        return popupHidden || overlayHandled;
    }

    public String getCurrentBookId() {
        String bookId3 = getBookId3();
        // A "0" from getBookId3 falls back to the bookId field.
        if ("0".equals(bookId3)) {
            return bookId;
        }
        return bookId3;
    }

    public void playAudioChapters(final BookBrowserAudioBean audio, boolean animated) {
        // The flag is set even for unusable audio data, so refreshAudioLayout will not ask the
        // presenter again for this book.
        if (!audioInfoRequested) {
            audioInfoRequested = true;
        }
        // Audio is rejected when it is null, its bookId is empty or not above zero, or its name is
        // blank. A bookId that is not numeric makes Integer.valueOf throw.
        if (audio == null || TextUtils.isEmpty(audio.bookId) || Integer.valueOf(audio.bookId).intValue() <= 0 || StringUtils.isBlank(audio.bookName)) {
            hideAudioLayout();
            hasAudioInfo = false;
            return;
        }
        // When no layout exists yet, the audio is not stored and hasAudioInfo keeps its old value.
        if (audioLayout != null) {
            hasAudioInfo = true;
            audioBean = audio;
            audioLayout.setData(audio);
            audioLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openAudioClubPage(audio);
                }
            });
            audioLayout.setOnPlayBtnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The play button pauses when playing. Otherwise it needs a network (net type
                    // -1 shows an error toast), tries to resume, and only then asks the presenter
                    // to start playback.
                    if (audio.isPlaying()) {
                        audioLayout.pause();
                        return;
                    }
                    if (Device.getNetType() == -1) {
                        APP.showToast(R.string.tip_net_error);
                        return;
                    }
                    if (audioLayout.resumePlay(mPresenter)) {
                        return;
                    }
                    mPresenter.playAudioChapters(audio, true);
                }
            });
            if (canShowAudioBar()) {
                showAudioLayout(animated);
            }
        }
    }

    private void openAudioClubPage(BookBrowserAudioBean audio) {
        String detailUrl = "plugin://pluginwebdiff_djbookstore/ClubDetailFragment?id=" + audio.bookId + "&name=" + audio.bookName + "&reqType=" + 26 + "&tryPlay=" + audio.canAutoPlay();
        DyncPlugin.openPage(getActivity(), detailUrl, null, -1, true);
    }

    private void createAudioLayout() {
        audioLayout = new BookBrowserAudioLayout(getContext());
        // -2 is WRAP_CONTENT. The bar sits 30% of the display height above the bottom; on a 1920
        // px display the margin is 576 px.
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(-2, -2);
        params.leftMargin = params.rightMargin = Util.dipToPixel2(20);
        params.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
        params.bottomMargin = (int) (PluginRely.getDisplayHeight() * 0.3F);
        audioLayout.setLayoutParams(params);
        ((ViewGroup) rootView).addView(audioLayout);
        // The bar is added invisible so it is laid out but only shown by showAudioLayout.
        audioLayout.setVisibility(View.INVISIBLE);
    }

    private void showAudioLayout(boolean animated) {
        // A bar without a parent, for example one left from an earlier view, is replaced by a new
        // one.
        if (audioLayout == null || audioLayout.getParent() == null) {
            createAudioLayout();
        }
        if (audioLayout.getVisibility() == View.VISIBLE) {
            audioLayout.setAlpha(1);
        } else {
            if (!animated) {
                audioLayout.setAlpha(1);
                audioLayout.setVisibility(View.VISIBLE);
            } else {
                // One animator is created and reused, a 300 ms fade from 0 to 1.
                if (animator == null) {
                    animator = ValueAnimator.ofFloat(0, 1);
                    animator.setDuration(300);
                    animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                        @Override
                        public void onAnimationUpdate(ValueAnimator animation) {
                            // If the reader leaves the first page while fading in, the bar is
                            // hidden at once.
                            if (!isAtBookStart()) {
                                hideAudioLayout();
                                return;
                            }
                            float alpha = (float) animation.getAnimatedValue();
                            audioLayout.setAlpha(alpha);
                        }
                    });
                    animator.addListener(new Animator.AnimatorListener() {
                        @Override
                        public void onAnimationStart(Animator animation) {
                        }

                        @Override
                        public void onAnimationEnd(Animator animation) {
                            // ValueAnimator also calls onAnimationEnd after cancel, so a hidden
                            // bar gets alpha 1 here. The next animated show sets alpha back to 0
                            // before starting.
                            audioLayout.setAlpha(1);
                        }

                        @Override
                        public void onAnimationCancel(Animator animation) {
                        }

                        @Override
                        public void onAnimationRepeat(Animator animation) {
                        }
                    });
                }
                // A running fade is not restarted, so repeated calls do not flash the bar back to
                // transparent.
                if (!animator.isRunning()) {
                    audioLayout.setAlpha(0);
                    audioLayout.setVisibility(View.VISIBLE);
                    animator.start();
                }
            }
        }
    }

    private void hideAudioLayout() {
        // The fade is cancelled before hiding so no later update sets alpha on the hidden bar.
        if (animator != null && animator.isRunning()) {
            animator.cancel();
        }

        // stop is only called on a visible bar; a bar that was created and is still invisible is
        // left as it is.
        if (audioLayout != null && audioLayout.getVisibility() == View.VISIBLE) {
            audioLayout.stop();
            audioLayout.setVisibility(View.GONE);
        }
    }

    private void refreshAudioLayout(boolean animated) {
        if (getView() == null) {
            return;
        }
        // Only books with resource type 0 get the audio bar, and never a book whose id resolves to
        // "0".
        if (book == null || book.getBookItem() == null || book.getBookItem().mResourceType != 0) {
            return;
        }
        if (canShowAudioBar()) {
            String bookId = getCurrentBookId();
            if ("0".equals(bookId)) {
                return;
            }
            // Audio info is loaded once. Later refreshes use the stored result to show or hide the
            // bar.
            if (audioInfoRequested) {
                if (hasAudioInfo) {
                    showAudioLayout(animated);
                } else {
                    hideAudioLayout();
                }
            } else {
                mPresenter.loadBookAudio(bookId, animated);
            }
        } else {
            hideAudioLayout();
        }
    }

    private boolean isAudioBarReady() {
        return audioInfoRequested && hasAudioInfo && audioBean != null;
    }

    private boolean canShowAudioBar() {
        // isAtBookStart checks layoutCore for null first, so reading mIsAutoScrolling after it
        // cannot hit a null layoutCore.
        return isAtBookStart() && !layoutCore.mIsAutoScrolling
                && ConfigMgr.getInstance().getReadConfig().mBookEffectMode != 3
                && ConfigMgr.getInstance().getReadConfig().mScreenDirection == 0;
    }

    private boolean isAtBookStart() {
        // The start of the book means chapter and page index both at or below 0 with no earlier
        // page.
        return layoutCore != null && layoutCore.getChapIndexCur() <= 0 && layoutCore.getPageIndexCur() <= 0 && !layoutCore.hasPrevPage();
    }

    /**
     * Unlike canShowAudioBar, this does not require the first page. It does require an opened book
     * and no guide on screen.
     */
    private boolean isReadyForAudioBar() {
        return layoutCore != null && layoutCore.isBookOpened()
                && (guideHelper == null || !guideHelper.isShowing())
                && !layoutCore.mIsAutoScrolling
                && ConfigMgr.getInstance().getReadConfig().mBookEffectMode != 3
                && ConfigMgr.getInstance().getReadConfig().mScreenDirection == 0;
    }

    private void schedulePostCheckAudio() {
        LOG.D("READING_postCheckShowAudio", "postCheckShowAudio");
        // At most one check is pending at a time.
        if (audioCheckPosted || rootView == null || !isReadyForAudioBar()) {
            return;
        }
        audioCheckPosted = true;
        rootView.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Readiness is checked again after the 200 ms delay because the state can change
                // meanwhile.
                if (isReadyForAudioBar()) {
                    refreshAudioLayout(true);
                }
                // The flag is cleared even when the check fails, so later calls can post again.
                audioCheckPosted = false;
            }
        }, 200);
    }

    private void onMenuItem(MenuPanel.Item item) {
    }

    private void onStateChanged(String key, boolean enabled, boolean animate) {
    }

    private void resetState() {
    }

    private boolean shouldIntercept() {
        return false;
    }

    private final void onMessageArea(JNIMessageStrs strs, Rect rect) {
    }

}
