/*
 * Shows one downloadable reader skin as a horizontal gallery of preview images plus a status
 * button that either applies the installed skin or passes the skin's download to
 * FileDownloadManager.changeStatus. Arguments give the title, the preview URLs and the file path
 * used to fetch the skin's FileDownloadInfor. That record is shared by the view holder, the click
 * handler and the switch listener. Download updates come in through onDownloadInfoChanged, which
 * redraws the button and, once the status reaches 4 while the fragment is showing, schedules
 * applySkin. ThemeManager's callbacks then either save the new skin name or delete the unpacked
 * skin file.
 */
package com.torbedor.iReader.ui.fragment;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.LinearLayoutManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.vellelor.iReader.dj.zhdu.R;
import com.torbedor.iReader.Platform.Collection.behavior.BEvent;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.cache.ImageContainer;
import com.torbedor.iReader.cache.ImageListener;
import com.torbedor.iReader.cache.VolleyLoader;
import com.torbedor.iReader.cache.base.ErrorVolley;
import com.torbedor.iReader.core.download.DOWNLOAD_INFO;
import com.torbedor.iReader.fileDownload.FileDownloadConfig;
import com.torbedor.iReader.fileDownload.FileDownloadInfor;
import com.torbedor.iReader.fileDownload.FileDownloadManager;
import com.torbedor.iReader.fileDownload.UI.UIDownloadRoundTextView;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.task.TaskMgr;
import com.torbedor.iReader.theme.ITheme;
import com.torbedor.iReader.theme.listener.ThemeSwitchListener;
import com.torbedor.iReader.theme.loader.ThemeManager;
import com.torbedor.iReader.tools.BitmapHelper;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.ThemeUtil;
import com.torbedor.iReader.ui.fragment.base.BaseFragment;
import com.torbedor.iReader.ui.presenter.ThemeDetailPresenter;
import com.torbedor.iReader.ui.view.themeDetail.GalleryRecyclerView;
import com.torbedor.iReader.ui.view.themeDetail.GallerySnapHelper;
import com.torbedor.iReader.ui.view.themeDetail.ColorBitmapDrawable;
import com.torbedor.iReader.ui.view.themeDetail.ThemeDetailAdapter;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

public class ThemeDetailFragment extends BaseFragment<ThemeDetailPresenter> {


    /**
     * Bundle keys read in onCreateView: ARG_URL holds an ArrayList of preview image URLs, and
     * ARG_FILE_PATH is the key passed to FileDownloadManager.getProperty.
     */
    public static final String ARG_TITLE = "title";
    public static final String ARG_URL = "url";
    public static final String ARG_FILE_PATH = "filePath";

    private String filePath;
    private String title = "";
    private ArrayList<String> urls;

    private GalleryRecyclerView galleryView;
    private ThemeDetailAdapter themeAdapter;
    private ThemeViewHolder viewHolder;
    /**
     * Download record for the skin on screen. getProperty may return null; in that case
     * ThemeViewHolder.refresh installs a built-in default-theme record, so the field is non-null
     * after the first refresh.
     */
    private FileDownloadInfor themeInfo;
    private GallerySnapHelper snapHelper = null;

    /**
     * One drawable per preview slot. The same list object is given to themeAdapter, so calling set
     * on it and then notifyDataSetChanged updates the gallery.
     */
    private ArrayList<Drawable> drawables;
    /**
     * Light grey placeholder with the logo. This one instance fills every slot whose image has not
     * loaded yet, and the three slots shown when there are no URLs.
     */
    private Drawable placeholderDrawable = new ColorBitmapDrawable(Color.parseColor("#F2F2F2"), BitmapFactory.decodeResource(APP.getResources(), R.drawable.logo));

    // 保证同一时间只有一个皮肤在应用
    private volatile boolean applying = false;
    /**
     * Name from the latest applySkin call. skinListener.onSwitchSuccess reads it to save the
     * choice, so it must be set before ThemeManager is asked to switch.
     */
    private String skinName;


    /**
     * Callers should put ARG_TITLE, ARG_URL and ARG_FILE_PATH in args; the presenter is attached
     * by create.
     */
    public static ThemeDetailFragment newInstance(Bundle args) {
        ThemeDetailFragment fragment = ThemeDetailFragment.create();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Binds a ThemeDetailPresenter to the new fragment. With no arguments the title stays empty
     * and the gallery shows three placeholders.
     */
    public static ThemeDetailFragment create() {
        ThemeDetailFragment fragment = new ThemeDetailFragment();
        fragment.setPresenter(new ThemeDetailPresenter(fragment));
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        // Arguments are read first because getProperty, refresh and loadThumbnails depend on
        // filePath and urls.
        Bundle bundle = getArguments();
        if (bundle != null) {
            title = bundle.getString(ARG_TITLE);
            urls = bundle.getStringArrayList(ARG_URL);
            filePath = bundle.getString(ARG_FILE_PATH);
        }
        View inflate = inflater.inflate(R.layout.layout_theme_detail, container, false);
        galleryView = (GalleryRecyclerView) inflate.findViewById(R.id.recyclerView);

        viewHolder = new ThemeViewHolder();
        // Must run before refresh, because refresh draws into statusView.
        viewHolder.bindView(inflate);

        FileDownloadManager downloadManager = FileDownloadManager.getInstance();
        themeInfo = downloadManager.getProperty(filePath);
        viewHolder.refresh(themeInfo);

        initGallery();

        return inflate;
    }

    @Override
    public void assembleToolbar() {
        mToolbar.setTitle(title);
        mToolbar.setBackgroundDrawable(ThemeUtil.getTitleBarBackground());
        mToolbar.onThemeChanged(true);
    }

    @Override
    public void onNavigationClick(View view) {
        getCoverFragmentManager().finishFragmentWithAnimation(this);
    }

    /**
     * init theme thumb
     */
    private void initGallery() {
        drawables = new ArrayList<>();
        themeAdapter = new ThemeDetailAdapter(getActivity(), drawables);
        galleryView.setAdapter(themeAdapter);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false);
        galleryView.setLayoutManager(layoutManager);
        galleryView.setAdapter(themeAdapter);

        snapHelper = new GallerySnapHelper();
        // The snapping gallery starts on the first preview.
        snapHelper.setCurrentPosition(0);
        snapHelper.bindRecyclerView(galleryView);

        loadThumbnails();
    }

    /**
     * Fills drawables in URL order. A cached bitmap is used at once; otherwise a placeholder takes
     * the slot and an asynchronous VolleyLoader request replaces it later. Example: with three
     * URLs where only the second is cached, the list becomes [placeholder, bitmap, placeholder],
     * and each later response swaps its own index.
     */
    private void loadThumbnails() {

        int count = (urls == null) ? 0 : urls.size();
        if (count == 0) {
            for (int i = 0; i < 3; i++) {
                drawables.add(placeholderDrawable);
            }
        }
        for (int i = 0; i < count; i++) {
            // Cache key built from the URL. The same key is used for the cache lookup and the
            // request, and it is compared again in the response.
            final String iconPath = FileDownloadConfig.getDownloadFullIconPathHashCode(String.valueOf(urls.get(i)));
            Bitmap bitmap = VolleyLoader.getInstance().getCachedBitmap(iconPath);
            if (!BitmapHelper.isInvalid(bitmap)) {
                drawables.add(i, new BitmapDrawable(bitmap));
            } else {
                drawables.add(i, placeholderDrawable);
                // Copy of i so the anonymous listener can capture it as a final index into
                // drawables.
                final int position = i;
                VolleyLoader.getInstance().get(urls.get(i), iconPath, new ImageListener() {
                    @Override
                    public void onResponse(ImageContainer response, boolean isImmediate) {
                        // The cache-key check stops a response for another key from overwriting
                        // this slot. An invalid bitmap leaves the placeholder in place.
                        if (!BitmapHelper.isInvalid(response.mBitmap) && response.mCacheKey.equals(iconPath)) {
                            drawables.set(position, new BitmapDrawable(response.getBitmap()));
                            themeAdapter.notifyDataSetChanged();
                        }
                    }

                    @Override
                    public void onErrorResponse(ErrorVolley error) {

                    }
                }, 0, 0, Bitmap.Config.ARGB_8888);
            }
        }
        // A single refresh covers every cached and placeholder slot added above.
        themeAdapter.notifyDataSetChanged();
    }


    /**
     * Receives updates for any download. Only one whose filePathName matches the shown skin
     * replaces themeInfo's DOWNLOAD_INFO and refreshes the button, and that refresh can start
     * applySkin.
     */
    public void onDownloadInfoChanged(FileDownloadInfor downloadInfor) {
        if (themeInfo != null && themeInfo.mDownload_INFO.filePathName.equals(downloadInfor.mDownload_INFO.filePathName)) {
            themeInfo.mDownload_INFO = downloadInfor.mDownload_INFO;
            viewHolder.refreshProgress();
        }
    }


    /**
     * apply skin
     *
     * @param name skin name
     * @param path skin path
     */
    public void applySkin(String name, String path) {
        applying = true;
        skinName = name;

        // An empty name, or the skin already in use, returns here without switching.
        if (TextUtils.isEmpty(name) || ConfigMgr.getInstance().getGeneralConfig().mReaderSkin.equals(name)) {
            return;
        }
        // The default theme title selects mode 0 with no path. Every other name selects mode 4
        // with the unpacked skin file path.
        if (name.equals(APP.getString(R.string.theme_default_title))) {
            ThemeManager.getInstance().setThemeMode(0, null, skinListener);
        } else {
            ThemeManager.getInstance().setThemeMode(4, path, skinListener);
        }

        //BEvent pass
        HashMap<String, String> item = new HashMap<>();
        item.put("val", name);
        BEvent.event("skin_select", item);

        //task pass
        TaskMgr.getInstance().addFeatureTask(17);
    }

    /**
     * apply skin listener
     */
    private ThemeSwitchListener skinListener = new ThemeSwitchListener() {
        @Override
        public void onSwitchStart() {

        }

        @Override
        public void onSwitchSuccess() {
            // The skin name is saved before refresh so the button shows it as in use; the numbered
            // message is then sent through APP.
            ConfigMgr.getInstance().getGeneralConfig().changeReaderSkinTo(skinName);
            viewHolder.refresh(themeInfo);

            Message message = Message.obtain();
            message.what = 910035;
            APP.sendMessage(message);

            applying = false;
        }

        @Override
        public void onSwitchFail() {
            // On failure the unpacked zy.skin file is deleted. Only if the delete succeeds is the
            // download record reset, the button redrawn and a failure toast shown.
            String skinFilePath = FileDownloadConfig.getSkinUnzipDstPath(themeInfo.mShowName);
            if (FILE.delete(skinFilePath + File.separator + "zy.skin")) {
                themeInfo.mDownload_INFO.reset();
                viewHolder.refresh(themeInfo);
                APP.showToast(APP.getString(R.string.theme_apply_fail));
            }
            // Cleared whether or not the delete succeeded.
            applying = false;
        }
    };


    /**
     * skin item view holder
     */
    private class ThemeViewHolder {
        private UIDownloadRoundTextView statusView;

        private void bindView(View inflate) {
            statusView = (UIDownloadRoundTextView) inflate.findViewById(R.id.tv_download_item_Status);
            statusView.setOnClickListener(clickListener);
        }

        /**
         * Works on the fragment's themeInfo field and draws the button from its status, progress
         * and in-use state.
         */
        private void refresh(FileDownloadInfor themeInfo) {
            double progress = 0;
            String progressText = "";
            // With no download record, a default-theme entry is built with status 4 and progress
            // 1.0, so the button is drawn for the built-in theme.
            if (ThemeDetailFragment.this.themeInfo == null) {
                ThemeDetailFragment.this.themeInfo = new FileDownloadInfor(2, null,
                        2304, null, null,
                        APP.getString(R.string.theme_default_title), "", "1.0", null,
                        null, 0.00, APP.getString(R.string.theme_default_title),
                        false, null, APP.getString(R.string.theme_default_category), null);
                ThemeDetailFragment.this.themeInfo.mDownload_INFO.downloadStatus = 4;
                progress = 1.0;
            } else {
                progress = ThemeDetailFragment.this.themeInfo.mDownload_INFO.getDownloadProgress();
                progressText = DOWNLOAD_INFO.createProgressText(ThemeDetailFragment.this.themeInfo.mDownload_INFO.fileTotalSize,
                        ThemeDetailFragment.this.themeInfo.mDownload_INFO.downloadSize);
            }

            // A status-4 skin that is neither the default nor in use, and whose unpacked zy.skin
            // is missing, is changed to status 10000 before drawing.
            if (!TextUtils.isEmpty(ThemeDetailFragment.this.themeInfo.mShowName)
                    && !ThemeDetailFragment.this.themeInfo.mShowName.equals(ITheme.DEFAULT_SKIN_NAME)
                    && !ThemeDetailFragment.this.themeInfo.mShowName.equals(ConfigMgr.getInstance().getGeneralConfig().mReaderSkin)
                    && ThemeDetailFragment.this.themeInfo.mDownload_INFO.downloadStatus == 4) {
                if (!FILE.isExist(FileDownloadConfig.getSkinUnzipDstPath(ThemeDetailFragment.this.themeInfo.mShowName) + File.separator + "zy.skin")) {
                    ThemeDetailFragment.this.themeInfo.mDownload_INFO.downloadStatus = 10000;
                }
            }

            setDownloadState(ThemeDetailFragment.this.themeInfo.mShowName, progress, progressText,
                    ThemeDetailFragment.this.themeInfo.mDownload_INFO.downloadStatus);
        }

        private void setDownloadState(String name, double progress, String progressText, int status) {
            // The name must be non-null, since it is compared with the configured reader skin.
            boolean isUsing = name.equals(ConfigMgr.getInstance().getGeneralConfig().mReaderSkin);
            statusView.setDownload(status, progress, progressText, isUsing);
        }

        /**
         * Recomputes progress from the total and downloaded sizes on each update. Statuses other
         * than 4 redraw the button. Status 4 skips the redraw and, if the fragment is showing and
         * no apply is in progress, schedules applySkin with the unpacked skin path after 100 ms.
         */
        private void refreshProgress() {
            double progress = DOWNLOAD_INFO.createDownloadProgress(ThemeDetailFragment.this.themeInfo.mDownload_INFO.fileTotalSize,
                    ThemeDetailFragment.this.themeInfo.mDownload_INFO.downloadSize);
            String progressText = DOWNLOAD_INFO.createProgressText(ThemeDetailFragment.this.themeInfo.mDownload_INFO.fileTotalSize,
                    ThemeDetailFragment.this.themeInfo.mDownload_INFO.downloadSize);
            if (ThemeDetailFragment.this.themeInfo.mDownload_INFO.downloadStatus != 4) {
                boolean isUsing = ThemeDetailFragment.this.themeInfo.mShowName.equals(ConfigMgr.getInstance().getGeneralConfig().mReaderSkin);
                // The button shows the skin as in use only if its unpacked zy.skin file also
                // exists.
                statusView.setDownload(ThemeDetailFragment.this.themeInfo.mDownload_INFO.downloadStatus, progress, progressText,
                        isUsing
                                && FILE.isExist(FileDownloadConfig.getSkinUnzipDstPath(ThemeDetailFragment.this.themeInfo.mShowName) + File.separator + "zy.skin"));
            }

            // Checking applying here keeps a second apply from being scheduled while one is still
            // running.
            if (ThemeDetailFragment.this.themeInfo.mDownload_INFO.downloadStatus == 4
                    && isShowing()
                    && !applying) {
                // wait 100ms
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        applySkin(ThemeDetailFragment.this.themeInfo.mShowName,
                                FileDownloadConfig.getSkinUnzipDstPath(ThemeDetailFragment.this.themeInfo.mShowName) + File.separator + "zy.skin");
                    }
                }, 100);
            }
        }

        /**
         * Clicks follow three rules. The skin in use does nothing. A status-4 skin that is the
         * default or has zy.skin on disk is applied. Anything else is passed by file path to
         * FileDownloadManager.changeStatus.
         */
        private View.OnClickListener clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!TextUtils.isEmpty(ThemeDetailFragment.this.themeInfo.mShowName)
                        && ThemeDetailFragment.this.themeInfo.mShowName.equals(ConfigMgr.getInstance().getGeneralConfig().mReaderSkin)) {
                    return;
                }
                if (ThemeDetailFragment.this.themeInfo.mDownload_INFO.downloadStatus == 4 &&
                        (ThemeDetailFragment.this.themeInfo.mShowName.equals(APP.getString(R.string.theme_default_title))
                                || FILE.isExist(FileDownloadConfig.getSkinUnzipDstPath(ThemeDetailFragment.this.themeInfo.mShowName) + File.separator + "zy.skin"))) {
                    applySkin(ThemeDetailFragment.this.themeInfo.mShowName,
                            FileDownloadConfig.getSkinUnzipDstPath(ThemeDetailFragment.this.themeInfo.mShowName) + File.separator + "zy.skin");
                    return;
                }
                FileDownloadManager.getInstance().changeStatus(ThemeDetailFragment.this.themeInfo.mDownload_INFO.filePathName);
            }
        };
    }

}
