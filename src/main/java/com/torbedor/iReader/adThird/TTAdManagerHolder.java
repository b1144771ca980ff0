/*
 * Initializes TTAdSdk at most once, guarded by isInit, and hands out its TTAdManager. get()
 * initializes on demand with APP.getAppContext() and throws a RuntimeException when that context
 * is null. buildConfig gathers the app id, the package name and the gender stored in SPHelper into
 * the SDK configuration.
 */
package com.torbedor.iReader.adThird;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.bytedance.sdk.openadsdk.TTAdConfig;
import com.bytedance.sdk.openadsdk.TTAdManager;
import com.bytedance.sdk.openadsdk.TTAdSdk;
import com.qq.e.R;
import com.torbedor.iReader.DB.SPHelper;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.tools.LOG;

public class TTAdManagerHolder {

	private static boolean isInit;

	public static void init(Context context) {
		if (!isInit) {
			TTAdSdk.init(context, buildConfig(context));
			isInit = true;
		}
	}

	public static TTAdManager get() {
		if (!isInit) {
			Context context = APP.getAppContext();
			if (context == null) {
				throw new RuntimeException("TTAdSdk is not init, please check.");
			} else {
				init(context);
			}
		}
		return TTAdSdk.getAdManager();
	}

	private static TTAdConfig buildConfig(Context context) {
		return new TTAdConfig.Builder()
		                     .appId       (getAppId ())
		                     .useTextureView(true)
		                     .appName       (getAppName(context))
		                     .titleBarTheme (1)
		                     .allowShowNotify               (true)
		                     .allowShowPageWhenScreenLock   (true)
		                     .directDownloadNetworkType(4)
		                     .supportMultiProcess(false)
		                     .gender(getSex())
		                     .build();
	}

	/**
	 * Any stored value other than 1 or 2 maps to 0, including the default 0 when nothing is
	 * stored; for example, a stored 3 also yields 0.
	 */
	private static int getSex() {
		int sex = SPHelper.getInstance().getInt("UserGender", 0); // 获取性别
		LOG.I("csj_gender", String.valueOf(sex));
        if (sex == 1) {
            return 1;
        } else if (sex == 2) {
            return 2;
        }
        return 0;
	}

	/**
	 * Returns the package name rather than a display label; R.string.app_name is used only when
	 * the package lookup throws NameNotFoundException.
	 */
	private static String getAppName(Context context) {
		try {
			PackageManager packageManager = context.getPackageManager();
			PackageInfo   packageInfo     = packageManager.getPackageInfo(context.getPackageName(), 0);
			return packageInfo.packageName;
		} catch (PackageManager.NameNotFoundException e) {
			LOG.enableErrMonitor();
		}
		return context.getResources().getString(R.string.app_name);
	}

	public static String getAppId() {
		return "";
	}
}
