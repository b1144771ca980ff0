/*
 * Shows a non-cancelable software-update dialog that lists the update's description lines and
 * offers a download button and a close button. show() builds the dialog at once, while
 * showAndFinish() marks the dialog to close through the presenter and goes through requestShow(),
 * where canShow() defers to BookShelfManager. The dialog field set in showDialog() is read by
 * startProgress() and onDownloadFailed(), so those need a built dialog. Download progress is an
 * animation from 0 to 99 over 50 seconds, not real progress; onDownloadFailed() cancels it and
 * resets the button for a retry.
 */
package com.torbedor.iReader.core.softUpdate;

import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.support.v4.view.animation.LinearOutSlowInInterpolator;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.vellelor.iReader.dj.zhdu.R;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.DeviceInfor;
import com.torbedor.iReader.bookshelf.manager.BookShelfManager;
import com.torbedor.iReader.fileDownload.UI.UIDownloadStatusTextView;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.StringUtils;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.fragment.base.BaseFragment;
import com.torbedor.iReader.ui.view.widget.dialog.ZYDialog;

import dk.DialogPresenter;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

public class SoftUpdateDialog extends DialogPresenter<BaseFragment> {
    private boolean finishOnClose;
    private String version;
    private String descriptionJson;
    private WeakReference<Activity> activityRef;
    private ZYDialog dialog;
    private ListView listView;
    private DescriptionAdapter adapter;
    private ValueAnimator progressAnimator;
    
    public SoftUpdateDialog(BaseFragment host) {
        super(host);
    }
    
    /**
     * Builds and shows the dialog right away. Only a weak reference to the activity is kept, and
     * nothing happens for a null activity.
     */
    public void show(Activity activity, String descriptionJson, String version) {
        if (null == activity) {
            return;
        }
        activityRef = new WeakReference<>(activity);
        this.descriptionJson = descriptionJson;
        this.version = version;
        this.showDialog();
    }
    
    /**
     * Same inputs as show(), but sets finishOnClose so that closing goes through the presenter's
     * requestDismiss(). Display goes through requestShow() instead of showing directly.
     */
    public void showAndFinish(Activity activity, String descriptionJson, String version) {
        if (null == activity) {
            return;
        }
        activityRef = new WeakReference<>(activity);
        this.descriptionJson = descriptionJson;
        this.version = version;
        finishOnClose = true;
        this.requestShow();
    }
    
    @Override
    public boolean canShow() {
        // A dialog already on screen refuses a second show. Otherwise the bookshelf manager
        // decides.
        if (isShowing()) {
            return false;
        }

        return BookShelfManager.getInstance().canShow(this);
    }

    @Override
    public void showDialog() {
        // The activity may have been collected since show time. In that case nothing is built and
        // dialog keeps its old value.
        final Activity activity = activityRef.get();
        if (null == activity) {
            return;
        }
        
        View rootView = LayoutInflater.from(activity).inflate(R.layout.soft_update_des, null);

        bindViews(rootView, descriptionJson, version);

        // Non-cancelable by back press or outside touch, so the close button and the download
        // result are the only ways out.
        dialog = ZYDialog.newDialog(activity)
                .setTheme(R.style.DialogYesDimEnabled)
                .setRootView(rootView)
                .setWindowHeight(ViewGroup.LayoutParams.MATCH_PARENT)
                .setCanceledOnTouchOutside(false)
                .setCancelable(false)
                .setContentHeight(DeviceInfor.DisplayHeight())
                .create();
        dialog.show();
    }

    /**
     * Starts the download through the helper. For a forced update with a result other than 4, the
     * dialog stays open and the progress animation runs unless the result is -1. A non-forced
     * update, or a result of 4, closes the dialog.
     */
    private View.OnClickListener retryClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int e = SoftUpdateHelper.startDownload(v.getContext());
            if (SoftUpdateHelper.isForceUpdate() && e != 4) {
                if (e != -1) {
                    startProgress();
                }
            } else {
                onCloseClicked();
            }
        }
    };

    /**
     * For a forced update, closing also exits the app before the dialog is dismissed.
     */
    private View.OnClickListener closeClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (SoftUpdateHelper.isForceUpdate()) {
                APP.onAppExit();
            }

            onCloseClicked();
        }
    };


    /**
     * The versionName parameter is not read here. A forced update gets a 24dp title and a hidden
     * subtitle, otherwise the title is 22dp and the subtitle shows.
     */
    private void bindViews(View rootView, String json, String versionName) {
        ImageView btnClose = (ImageView) rootView.findViewById(R.id.dialog_public_top_bar_title_close);
        UIDownloadStatusTextView submitButton = (UIDownloadStatusTextView) rootView.findViewById(R.id.soft_update_submit);

        listView = (ListView) rootView.findViewById(R.id.soft_update_listViewId);
        TextView tv_title = (TextView) rootView.findViewById(R.id.tv_title);
        TextView tv_sub_title = (TextView) rootView.findViewById(R.id.tv_sub_title);
        if(SoftUpdateHelper.isForceUpdate()) {
            tv_title.setTextSize(TypedValue.COMPLEX_UNIT_DIP,24);
            tv_sub_title.setVisibility(View.GONE);
        }else{
            tv_title.setTextSize(TypedValue.COMPLEX_UNIT_DIP,22);
            tv_sub_title.setVisibility(View.VISIBLE);
        }
        // fix -- 调整 listView 的高度
        try {
            // If the JSON does not parse, the list gets no adapter and no height fix. The click
            // listeners below are still attached because they sit outside the try.
            JSONArray array = new JSONArray(json);
            adapter = new DescriptionAdapter(array);
            listView.setAdapter(adapter);

            adapter.notifyDataSetChanged();

            // fix -- 调整 listView 高度
            fixListHeight();
        } catch (JSONException e) {
            e.printStackTrace();
        }

        submitButton.setOnClickListener(retryClickListener);
        btnClose.setOnClickListener(closeClickListener);
    }

    /**
     * Acts only for forced updates, the only case where the dialog stays open during a download.
     * It shows the close button again, stops the fake progress, and makes the button clickable.
     * Setting the progress back to 0 matters because startProgress() only animates from progress
     * 0, so without it a retry would show no progress.
     */
    public void onDownloadFailed() {
        if (SoftUpdateHelper.isForceUpdate()) {
            View rootView = dialog.getRootView();
            if(rootView == null) return;
            ImageView btnClose = (ImageView) rootView.findViewById(R.id.dialog_public_top_bar_title_close);
            if (btnClose != null) {
                btnClose.setVisibility(View.VISIBLE);
            }

            UIDownloadStatusTextView submitButton = (UIDownloadStatusTextView) rootView.findViewById(R.id.soft_update_submit);
            if (submitButton != null) {
                if (progressAnimator != null && progressAnimator.isRunning()) {
                    progressAnimator.cancel();
                }
                submitButton.setText("文件下载失败，点击重试");
                submitButton.setProgress(0);
                submitButton.setClickable(true);
            }
        }
    }

    /**
     * Hides the close button while a download runs. Progress only starts when the button's
     * progress is 0, so repeated calls don't stack animators.
     */
    private void startProgress() {
        // Needs showDialog() to have set dialog.
        View rootView = dialog.getRootView();
        if(rootView == null) return;
        ImageView btnClose = (ImageView) rootView.findViewById(R.id.dialog_public_top_bar_title_close);
        if (btnClose != null) {
            btnClose.setVisibility(View.GONE);
        }

        UIDownloadStatusTextView submitButton = (UIDownloadStatusTextView) rootView.findViewById(R.id.soft_update_submit);
        if (submitButton != null && submitButton.getProgress() == 0) {
            final UIDownloadStatusTextView finalSubmitButton = submitButton;

            // The interpolator makes the value rise fast and then slow down. It stops at 99, so
            // the button never shows completion by itself.
            progressAnimator = ValueAnimator.ofInt(0, 99);
            progressAnimator.setDuration(50000);
            progressAnimator.setInterpolator(new LinearOutSlowInInterpolator());
            progressAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @SuppressLint("DefaultLocale")
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    int value = (Integer) animation.getAnimatedValue();
                    finalSubmitButton.setProgress(value);
                    finalSubmitButton.setText(String.format( "正在下载(%d%%)", value));
                }
            });
            progressAnimator.start();
            // Blocks further taps during the download; onDownloadFailed() re-enables the button.
            submitButton.setClickable(false);
        }
    }

    /**
     * Clamps the list's laid-out height into the range 124dp to 208dp. For example, a measured
     * height above 208dp becomes 208dp, one at or below 124dp becomes 124dp, and one in between
     * keeps its layout params as they are.
     */
    private void fixListHeight() {

        // 回调执行时，对应的 View 已经测量完毕
        listView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // The listener is removed first because setLayoutParams() below triggers another
                // layout pass, which would otherwise call it again.
                listView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                int listViewHeight = listView.getHeight(); // 该函数获取到布局高度
                int minListViewHeight = Util.dipToPixel2(APP.getAppContext(), 124);
                int maxListViewHeight = Util.dipToPixel2(APP.getAppContext(), 208);

                ViewGroup.LayoutParams layoutParams = listView.getLayoutParams();
                if (layoutParams == null) {
                    LOG.D("soft_update_log", "listView.getLayoutParams() is NULL");
                }

                if (listViewHeight <= minListViewHeight) {
                    LOG.D("soft_update_log", "高度为：" + listViewHeight + "  没有达到最小高度 " + minListViewHeight);
                    layoutParams.height = minListViewHeight;
                } else if (listViewHeight >= maxListViewHeight) {
                    LOG.D("soft_update_log", "高度为：" + listViewHeight + "  达到最大高度 " + maxListViewHeight);
                    layoutParams.height = maxListViewHeight;
                } else {
                    LOG.D("soft_update_log", "高度为：" + listViewHeight);
                }

                listView.setLayoutParams(layoutParams);
            }
        });
    }

    @SuppressWarnings("unused")
    private void measureListHeight() {
        if (adapter == null || adapter.getCount() == 0) {
            return;
        }


        int minListViewHeight = Util.dipToPixel2(APP.getAppContext(), 104);
        int maxListViewHeight = Util.dipToPixel2(APP.getAppContext(), 188);

        // 计算模式
        int widthMeasureMode = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        int heightMeasureMode = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);

        int totalHeight = 0;
        for (int i = 0; i < adapter.getCount(); i++) {

            //利用对应View的实现类，来获取每一项的高度
            View itemView = adapter.getView(i, null, listView);

            //计算子View的宽高
            itemView.measure(widthMeasureMode, heightMeasureMode);
            totalHeight += itemView.getMeasuredHeight();

            // 可以尽早判断相等
            if (totalHeight >= maxListViewHeight) {
                break;
            }
        }

        ViewGroup.LayoutParams layoutParams = listView.getLayoutParams();
        if (totalHeight <= minListViewHeight) {
            layoutParams.height = minListViewHeight;
        } else if (totalHeight >= maxListViewHeight) {
            layoutParams.height = maxListViewHeight;
        }
        listView.setLayoutParams(layoutParams);
    }

    @Override
    public void dismissDialog() {
        if (dialog != null) {
            dialog.dismiss();
        }
        // Clearing the field makes isShowing() false, so canShow() can allow a later show. The
        // helper is told on every dismiss.
        dialog = null;
        SoftUpdateHelper.onDialogDismiss();
    }

    @Override
    public boolean isShowing() {
        return dialog != null && dialog.isShowing();
    }

    @Override
    public void requestShow() {
        super.requestShow();
    }

    @Override
    public void requestDismiss() {
        super.requestDismiss();
    }

    /**
     * Dialogs opened through showAndFinish() close through the presenter's dismiss path; the
     * others are dismissed directly.
     */
    public void onCloseClicked() {
        if (finishOnClose) {
            super.requestDismiss();
        } else {
            this.dismissDialog();
        }
    }

    @Override
    public boolean equals(Object o) {
        // Two dialogs are equal when their description JSON, version and finishOnClose all match,
        // with null strings counting as equal to null.
        if (o instanceof SoftUpdateDialog) {
            SoftUpdateDialog d = (SoftUpdateDialog) o;
            return  (descriptionJson != null ?
                    descriptionJson.equals(d.descriptionJson) : d.descriptionJson == null)
                    && (version != null ? version.equals(d.version) : d.version == null)
                    && finishOnClose == d.finishOnClose;
        }

        return super.equals(o);
    }


    @Override
    public int getType() {
        return 4;
    }

    /**
     * Holds the non-empty strings of the description array. A null array gives an empty list, and
     * an entry that fails getString() is logged and skipped.
     */
    private static class DescriptionAdapter extends BaseAdapter {
        private ArrayList<String> items = null;

        private DescriptionAdapter(JSONArray array) {
            int count = array == null ? 0 : array.length();
            items = new ArrayList<>();
            for (int i = 0; i < count; i++) {
                try {
                    String msg = array.getString(i);
                    if (!StringUtils.isEmpty(msg)) {
                        items.add(msg);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        @Override
        public int getCount() {
            return items == null ? 0 : items.size();
        }

        @Override
        public Object getItem(int position) {
            return items == null ? "" : items.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            String des = (String) getItem(position);
            TextView desText = null;
            // A newly inflated row finds its TextView once; a recycled row gets it back from the
            // tag set below.
            if (convertView == null) {
                convertView = View.inflate(parent.getContext(), R.layout.soft_update_des_item, null);
                desText = (TextView) convertView.findViewById(R.id.soft_update_des);
            } else {
                desText = (TextView) convertView.getTag();
            }

            desText.setText(des);

            convertView.setTag(desText);

            return convertView;
        }
    }

}
