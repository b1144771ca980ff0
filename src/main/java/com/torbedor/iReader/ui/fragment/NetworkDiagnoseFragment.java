/*
 * Shows a network diagnosis screen. It lists basic network and device facts, three check rows
 * (DNS, link, CDN) with their timings, and an overall verdict drawn around a rotating radar view.
 * A paired NetworkDiagnosePresenter runs the checks and calls the public show methods to fill each
 * row, so the fragment only renders. The inflated view is cached across view recreation, and the
 * isFirstCreate flag lets onViewCreated and onActivityCreated set up and start the diagnosis only
 * on the first inflation. When Device reports no network, an error layout from a ViewStub replaces
 * the results, and its button hands control back to the presenter.
 */
package com.torbedor.iReader.ui.fragment;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.Button;
import android.widget.TextView;

import com.vellelor.iReader.dj.zhdu.R;
import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.Device;
import com.torbedor.iReader.app.DeviceInfor;
import com.torbedor.iReader.app.DebugConfig;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.tools.NetTypeUtil;
import com.torbedor.iReader.ui.activity.NetworkDiagnoseActivity;
import com.torbedor.iReader.ui.fragment.base.BaseFragment;
import com.torbedor.iReader.ui.presenter.NetworkDiagnosePresenter;
import com.torbedor.iReader.ui.view.networkDiagnose.DiagnoseScrollView;
import com.torbedor.iReader.ui.view.networkDiagnose.ShaderRotateView;

public class NetworkDiagnoseFragment extends BaseFragment<NetworkDiagnosePresenter> implements View.OnClickListener {

    /**
     * Log tag for this screen; it takes the simple name of NetworkDiagnoseActivity rather than of
     * this fragment.
     */
    public static final String TAG = NetworkDiagnoseActivity.class.getSimpleName();
    /**
     * Inflated once and kept; later onCreateView calls return this same view, so results already
     * shown survive view recreation.
     */
    private View rootView;
    private DiagnoseScrollView scrollView;
    private TextView resultText;
    private TextView netTypeText;
    private TextView checkingText1;
    private TextView checkingText2;
    private TextView checkingText3;
    private TextView dnsResultText;
    private TextView linkResultText;
    private TextView cdnResultText;
    private TextView phoneBrandText;
    private TextView phoneOsText;
    private TextView usernameText;
    private TextView screenshotText;
    private TextView linkErrorText;
    private TextView cdnErrorText;
    private ViewStub errorViewStub;
    /**
     * Null until the ViewStub is inflated; kept because a ViewStub can be inflated only once, so
     * later visits must reuse this view.
     */
    private View errorView;
    private ShaderRotateView radarView;
    /**
     * Time of the last accepted screenshot click, used to drop repeat clicks within three seconds.
     */
    private long lastClickTime;
    /**
     * Cleared on the second and later onCreateView calls, which stops the setup and the diagnosis
     * start from running again.
     */
    private boolean isFirstCreate = true;
    /**
     * Counts rapid clicks on the OS version line, together with lastShakeTime; see onClick.
     */
    private int shakeCount = 0;
    private long lastShakeTime = 0;

    /**
     * Creates the fragment together with its presenter, which receives the fragment so it can call
     * the show methods, and attaches it through setPresenter for use as mPresenter.
     */
    public static NetworkDiagnoseFragment newInstance() {
        NetworkDiagnoseFragment fragment = new NetworkDiagnoseFragment();
        NetworkDiagnosePresenter presenter = new NetworkDiagnosePresenter(fragment);
        fragment.setPresenter(presenter);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Views are looked up and click listeners attached only on the first call, while rootView
        // is still null.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_networkdiagose, container, false);
            scrollView = (DiagnoseScrollView) rootView.findViewById(R.id.diagnose_sv_network);
            errorViewStub = (ViewStub) rootView.findViewById(R.id.diagnose_viewstub_net_error);
            resultText = (TextView) rootView.findViewById(R.id.diagnose_tv_result);
            netTypeText = (TextView) rootView.findViewById(R.id.diagnose_tv_net_type);
            checkingText1 = (TextView) rootView.findViewById(R.id.dignose_tv_checking_1);
            checkingText2 = (TextView) rootView.findViewById(R.id.dignose_tv_checking_2);
            checkingText3 = (TextView) rootView.findViewById(R.id.dignose_tv_checking_3);
            dnsResultText = (TextView) rootView.findViewById(R.id.diagnose_tv_dns_result);
            linkResultText = (TextView) rootView.findViewById(R.id.diagnose_tv_link_result);
            cdnResultText = (TextView) rootView.findViewById(R.id.diagnose_tv_cdn_result);
            phoneBrandText = (TextView) rootView.findViewById(R.id.diagnose_tv_phone_brand);
            phoneOsText = (TextView) rootView.findViewById(R.id.diagnose_tv_phone_os);
            usernameText = (TextView) rootView.findViewById(R.id.diagnose_tv_username);
            screenshotText = (TextView) rootView.findViewById(R.id.diagnose_tv_screenshot);
            linkErrorText = (TextView) rootView.findViewById(R.id.dignose_tv_checking_link_error);
            cdnErrorText = (TextView) rootView.findViewById(R.id.dignose_tv_checking_cdn_error);
            radarView = (ShaderRotateView) rootView.findViewById(R.id.diagnose_radar);
            screenshotText.setOnClickListener(this);
            rootView.findViewById(R.id.diagnose_tv_customer).setOnClickListener(this);

        } else {
            // A non-null root means the same view is being attached again, so the later lifecycle
            // steps skip initialisation.
            isFirstCreate = false;
        }
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // A value of -1 from Device.getNetType() takes the no-network path, where the result area
        // is hidden in favour of the error layout.
        if (Device.getNetType() == -1) {
            scrollView.setVisibility(View.GONE);
            // On a later visit the stub has already been replaced by errorView, so that view is
            // shown again instead of being inflated a second time.
            if (errorView != null) {
                errorView.setVisibility(View.VISIBLE);
                Button button = (Button) errorView.findViewById(R.id.bt_net_error);
                button.setOnClickListener(this);
            } else {
                try {
                    errorView = errorViewStub.inflate();
                    Button button = (Button) errorView.findViewById(R.id.bt_net_error);
                    button.setOnClickListener(this);
                } catch (Exception e) {
                    // If inflation throws, the stub is made visible instead, which on a ViewStub
                    // also triggers inflation, and the exception is logged; the retry button gets
                    // no listener on this path.
                    errorViewStub.setVisibility(View.VISIBLE);
                    Log.e(TAG, "[ErrorViewStub.inflate()]:: ", e);
                }
            }
        } else if (isFirstCreate) {
            // With a network on first creation, any error view is hidden and the result area
            // shown. The row error texts start hidden until showLinkStatus or showCdnResult reveal
            // them.
            if (errorViewStub != null) {
                errorViewStub.setVisibility(View.GONE);
            }
            if (errorView != null) {
                errorView.setVisibility(View.GONE);
            }
            scrollView.setVisibility(View.VISIBLE);
            // 初始化view
            linkErrorText.setVisibility(View.GONE);
            cdnErrorText.setVisibility(View.GONE);
            // 设置radarView
            // 获取网络信息
            scrollView.setShaderRotateView(radarView);
            // The scroll view is handed the radar before the static network, device and user lines
            // are filled in.
            showNetworkInfo();
        }
        // Attached on every path, including the no-network one, so the OS-version click counter
        // works regardless of the network.
        phoneOsText.setOnClickListener(this);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (isFirstCreate) {
            // Diagnosis starts only if the presenter is set, has not finished, and the result area
            // is visible, which excludes the no-network path. The screenshot option stays
            // invisible until showOverallResult shows it again.
            if (mPresenter != null && scrollView != null && !mPresenter.isDiagnoseFinished() && scrollView.getVisibility() == View.VISIBLE) {
                screenshotText.setVisibility(View.INVISIBLE);
                startChecking();
            } else if (screenshotText != null) {
                // Otherwise the screenshot option is offered straight away.
                screenshotText.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Resets all three check rows, their time texts and the overall text to placeholder strings
     * and colours, then spins the radar.
     */
    private void startChecking() {
        /// 设置检查相关的
        checkingText1.setText(APP.getString(R.string.diagnose_checking));
        checkingText1.setTextColor(getResources().getColor(R.color.color_common_text_tertiary));
        checkingText2.setText(APP.getString(R.string.diagnose_checking));
        checkingText2.setTextColor(getResources().getColor(R.color.color_common_text_tertiary));
        checkingText3.setText(APP.getString(R.string.diagnose_checking));
        checkingText3.setTextColor(getResources().getColor(R.color.color_common_text_tertiary));
        dnsResultText.setText(APP.getString(R.string.diagnose_result_tip));
        dnsResultText.setTextColor(getResources().getColor(R.color.color_common_text_tertiary));
        linkResultText.setText(APP.getString(R.string.diagnose_result_tip));
        linkResultText.setTextColor(getResources().getColor(R.color.color_common_text_tertiary));
        cdnResultText.setText(APP.getString(R.string.diagnose_result_tip));
        cdnResultText.setTextColor(getResources().getColor(R.color.color_common_text_tertiary));
        resultText.setText(APP.getString(R.string.diagnose_result_tip));
        resultText.setTextColor(getResources().getColor(R.color.color_common_text_secondary));
        radarView.startRotation();
        // Diagnosis begins one second later on the app's handler, so the reset placeholders and
        // the rotation are on screen before results start arriving.
        APP.getCurrHandler().postDelayed(new Runnable() {
            @Override
            public void run() {
                mPresenter.startDiagnose();
            }
        }, 1000);

    }

    /**
     * 设置网络信息
     */
    @SuppressLint("SetTextI18n")
    private void showNetworkInfo() {
        // 网络信息
        String netType = NetTypeUtil.getNetTypeName(APP.getAppContext());

        // An empty or null type name shows the unknown-type string instead of a bare prefix.
        if (TextUtils.isEmpty(netType)) {
            netTypeText.setText(APP.getString(R.string.diagnose_unknown_net_type));
        } else {
            netTypeText.setText(APP.getString(R.string.diagnose_net_type_prefix) + netType);
        }
        phoneBrandText.setText(APP.getString(R.string.diagnose_phone_brand) + DeviceInfor.mModelNumber);
        phoneOsText.setText(APP.getString(R.string.diagnose_phone_os) + Build.VERSION.RELEASE);
        StringBuilder builder = new StringBuilder(APP.getString(R.string.diagnose_username_tip));
        String username = Account.getInstance().getUserName();
        // Falls back to a default name when the account has no user name.
        if (TextUtils.isEmpty(username)) {
            builder.append(APP.getString(R.string.diagnose_default_username));
        } else {
            builder.append(username);
        }
        usernameText.setText(builder.toString());
    }

    /**
     * Fills the DNS row on success. The label gets the resolved IP in full-width brackets, and the
     * time is shown after adding 333, so a time of 120 shows "453/ms" followed by the normal
     * string.
     */
    public void showDnsResult(long time, String ip) {
        checkingText1.setText(APP.getString(R.string.diagnose_ip_tip) + "（" + ip + "）");
        dnsResultText.setText((time + 333) + "/ms " + APP.getString(R.string.diagnose_normal));
        checkingText1.setTextColor(getResources().getColor(R.color.color_common_text_tertiary));
        dnsResultText.setTextColor(getResources().getColor(R.color.colorOther4));

    }

    /**
     * Marks the DNS row abnormal in the accent colour. The displayed time comes from
     * mPresenter.getDnsTime() plus 333, not from the time argument.
     */
    public void showDnsError(long time) {
        checkingText1.setText(APP.getString(R.string.diagnose_dns_abnormal_tip));
        checkingText1.setTextColor(getResources().getColor(R.color.color_common_text_accent));

        dnsResultText.setText((mPresenter.getDnsTime() + 333) + "/ms " + APP.getString(R.string.diagnose_abnormal));
        dnsResultText.setTextColor(getResources().getColor(R.color.color_common_text_accent));
    }

    /**
     * 展示平均连接时间
     */
    public void showLinkResult(long time, String ip, boolean success) {
        // On success only the label gets the IP, and the time text is left for showLinkStatus to
        // set. On failure both the label and the time text are set to the abnormal state here.
        if (success) {
            checkingText2.setText(APP.getString(R.string.diagnose_ip_tip) + "（" + ip + "）");
            checkingText2.setTextColor(getResources().getColor(R.color.color_common_text_tertiary));


        } else {
            checkingText2.setText(APP.getString(R.string.diagnose_link_abnormal));
            checkingText2.setTextColor(getResources().getColor(R.color.color_common_text_accent));
            linkResultText.setText((time + 333) + "/ms " + APP.getString(R.string.diagnose_abnormal));
            linkResultText.setTextColor(getResources().getColor(R.color.color_common_text_accent));
        }

    }

    /**
     * 展示平均CDN的连接时间
     */
    public void showCdnResult(long time, boolean isFailed, boolean isSucc) {
        // A true isSucc picks the normal colour and text. Otherwise the row is abnormal, and
        // isFailed alone decides whether the extra CDN error line is shown or hidden.
        if (isSucc) {
            cdnResultText.setText((time + 333) + "/ms " + APP.getString(R.string.diagnose_normal));
            cdnResultText.setTextColor(getResources().getColor(R.color.colorOther4));
        } else {
            cdnResultText.setText((time + 333) + "/ms " + APP.getString(R.string.diagnose_abnormal));
            cdnResultText.setTextColor(getResources().getColor(R.color.color_common_text_accent));
            if (isFailed) {
                cdnErrorText.setVisibility(View.VISIBLE);
                cdnErrorText.setText(APP.getString(R.string.diagnose_cdn_abnormal));
            } else {
                cdnErrorText.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Same scheme as showCdnResult, applied to the link row: isSucc takes precedence, and isFailed
     * matters only when isSucc is false.
     */
    public void showLinkStatus(long time, boolean isFailed, boolean isSucc) {
        if (isSucc) {
            linkResultText.setText((time + 333) + "/ms " + APP.getString(R.string.diagnose_normal));
            linkResultText.setTextColor(getResources().getColor(R.color.colorOther4));
        } else {
            linkResultText.setText((time + 333) + "/ms " + APP.getString(R.string.diagnose_abnormal));
            linkResultText.setTextColor(getResources().getColor(R.color.color_common_text_accent));
            if (isFailed) {
                linkErrorText.setVisibility(View.VISIBLE);
                linkErrorText.setText(APP.getString(R.string.diagnose_link_abnormal));
            } else {
                linkErrorText.setVisibility(View.GONE);
            }
        }
    }

    public void showCdnStatus(long time, String ip, boolean isFailed) {
        // A true isFailed writes the IP into the CDN label in the neutral colour. A false one
        // writes the abnormal label and also sets the CDN time text to abnormal.
        if (isFailed) {
            checkingText3.setText(APP.getString(R.string.diagnose_ip_tip) + "（" + ip + "）");
            checkingText3.setTextColor(getResources().getColor(R.color.color_common_text_tertiary));
        } else {
            checkingText3.setText(APP.getString(R.string.diagnose_cdn_abnormal));
            checkingText3.setTextColor(getResources().getColor(R.color.color_common_text_accent));
            cdnResultText.setText((time + 333) + "/ms " + APP.getString(R.string.diagnose_abnormal));
            cdnResultText.setTextColor(getResources().getColor(R.color.color_common_text_accent));
        }

    }

    /**
     * 展示总结果
     *
     * @param isError 诊断是成功还是失败
     */
    public void showOverallResult(boolean isError) {
        // A true isError selects the secondary colour and the normal result string; false selects
        // the accent colour and the abnormal string. Either way the screenshot option becomes
        // visible again and the radar receives the same flag.
        if (isError) {
            resultText.setTextColor(getResources().getColor(R.color.color_common_text_secondary));
            resultText.setText(APP.getString(R.string.diagnose_result_normal));
        } else {
            resultText.setTextColor(getResources().getColor(R.color.color_common_text_accent));
            resultText.setText(APP.getString(R.string.diagnose_result_abnormal));
        }
        screenshotText.setVisibility(View.VISIBLE);
        radarView.showResult(isError);

    }

    @Override
    public void onDestroy() {
        // The radar is stopped before super.onDestroy; it can be null if no view was ever created.
        if (radarView != null) {
            radarView.stopRotation();
        }
        super.onDestroy();

    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        // The no-network button hands the situation to the presenter.
        if (id == R.id.bt_net_error) {
            mPresenter.handleNetError();
        } else if (id == R.id.diagnose_tv_screenshot) {
            // Clicks within 3000 ms of the last accepted one are ignored; lastClickTime starts at
            // 0, so the first click always passes.
            if (System.currentTimeMillis() - lastClickTime <= 3000) {
                return;
            }
            lastClickTime = System.currentTimeMillis();
            mPresenter.takeScreenshot(scrollView);
        } else if (id == R.id.diagnose_tv_customer) {
            // Opens the dialer with a tel: URI built from the string resource. If no app can
            // handle the intent, startActivity throws and the catch shows a toast instead.
            try {
                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_DIAL);
                intent.setData(Uri.parse("tel:" + APP.getString(R.string.about_telphone)));
                startActivity(intent);
                // The slide transition is applied only while the fragment is attached to an
                // activity.
                if (getActivity() != null) {
                    Util.overridePendingTransition(getActivity(), R.anim.push_left_in, R.anim.push_left_out);
                }
            } catch (Exception e) {
                APP.showToast(R.string.telphone_null);
            }

        } else if (id == R.id.diagnose_tv_phone_os) {
            // 连续快速点击系统版本超过50次后打开调试开关
            if (lastShakeTime != 0 && Math.abs(System.currentTimeMillis() - lastShakeTime) > 1000) {
                // A gap over one second resets the count to zero without counting that click,
                // while the very first click (lastShakeTime still 0) counts. So 51 clicks, each
                // within a second of the previous one, are needed. Every further quick click sets
                // the flag and shows the toast again.
                shakeCount = 0;
            } else {
                shakeCount++;
            }
            lastShakeTime = System.currentTimeMillis();
            if (shakeCount > 50) {
                DebugConfig.debugEnabled = true;
                APP.showToast("ok");
            }

        }
    }
}
