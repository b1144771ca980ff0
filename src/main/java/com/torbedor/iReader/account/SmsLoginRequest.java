/*
 * Prepares an SMS-based login and polls the server for its result. startSmsLogin clears
 * cancellation, activates the request, creates a Handler on the calling thread, generates a UUID,
 * picks per-carrier SMS channel and content-format keys from the SIM type, reads their values from
 * SPHelper with defaults and logs the channel and content. SmsLoginTask posts the UUID and device
 * data to the SMS login endpoint, spaces polls at least 3 s apart, polls again after a network
 * failure or the retry code, and gives up after 15 s or on cancel. Success is routed through the
 * handler; failures call onLoginFailed, which cancels, may show a toast and reports the error
 * code.
 */
package com.torbedor.iReader.account;

import android.os.Handler;
import android.os.Message;
import android.support.v4.util.ArrayMap;
import android.text.TextUtils;

import com.vellelor.iReader.dj.zhdu.R;
import com.torbedor.iReader.DB.SPHelper;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.AppConstants;
import com.torbedor.iReader.app.Device;
import com.torbedor.iReader.app.DeviceInfor;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.net.HttpCallback;
import com.torbedor.net.HttpPostTask;

import java.util.Map;
import java.util.UUID;

/**
 * 短信登录
 * 
 */
public class SmsLoginRequest extends AccountIdeaSync {

	/**
	 * Message codes for handler: success carries nothing, failure carries the error code in arg1.
	 */
	private static final int MSG_LOGIN_SUCCESS = 100;
	private static final int MSG_LOGIN_FAILED = 200;

	/**
	 * Negative codes are local errors passed as errno to onComplete; the server's own resultCode
	 * is passed the same way.
	 */
	public static final int ERROR_GENERIC = -1;

	/**
	 * 错误代码 - 登录超时
	 * 
	 */
	public static final int ERROR_TIMEOUT = -2;

	public static final int ERROR_SEND_FAILED = -3;

	public static final int ERROR_NO_NETWORK = -4;

	/**
	 * 渠道默认值
	 */
	private static final String DEFAULT_CHANNEL = "12114";

	/**
	 * 短信登录 -- 内容默认格式
	 */
	private static final String DEFAULT_CONTENT_FORMAT = "阅读#REG:%s";

	/**
	 * 登录返回码,准备重试
	 */
	private static final int RETRY_ERROR_CODE = 30016;

	/**
	 * 上次向短信接口发送数据的时间,防止过频
	 */
	private long lastRequestTime = 0;

	private Handler handler;

	private HttpPostTask request;

	private String uniqueId; // 唯一ID

	private SmsLoginCallback callback;

	/**
	 * Read by sendRequest before every poll; cancel and onLoginFailed set it, and startSmsLogin
	 * clears it.
	 */
	private boolean cancelled = false;

	/**
	 * 短信登录请求参数
	 */
	class SmsLoginParamKeys {
		/**
		 * 唯一标识码
		 */
		static final String UNIQUE_ID = "unique_id";

		/**
		 * 设备IMEI
		 */
		static final String IMEI = "imei";

		/**
		 * 设备型号
		 */
		static final String DEVICE = "device";

		/**
		 * 渠道号
		 */
		static final String CHANNEL_ID = "channel_id";

		/**
		 * 版本号
		 */
		static final String VERSION_ID = "version_id";

		/**
		 * 传入用户名
		 */
		static final String USER_NAME = "user_name";

		static final String IS_BINDME = "is_bindme";

		static final String VER = "ver";
	}

	/**
	 * 初始化并且开始短信登录
	 */
	public void startSmsLogin() {
		cancelled = false;
		activate();
		// new Handler() binds to the calling thread's Looper, so startSmsLogin must run on a
		// thread that has one, and the handler must exist before the task reports a result.
		createHandler();
		uniqueId = generateUniqueId();

		// 开始登录
		if (callback != null)
			callback.onStart();

		// DeviceInfor.getSimType is compared as text, so only "0", "1" and "3" select a carrier;
		// anything else, or an empty value, keeps the "unknow" keys.
		String cmccType = String.valueOf(0);
		String unicomType = String.valueOf(1);
		String telecomType = String.valueOf(3);
		String channelKey = "login_sms_channel_unknow";
		String contentKey = "login_sms_format_unknow";
		String Type = DeviceInfor.getSimType();
		if (!TextUtils.isEmpty(Type)) {
			if (unicomType.equals(Type)) {
				channelKey = "login_sms_channel_unicom";
				contentKey = "login_sms_format_unicom";
			} else if (telecomType.equals(Type)) {
				channelKey = "login_sms_channel_telecom";
				contentKey = "login_sms_format_telecom";
			} else if (cmccType.equals(Type)) {
				channelKey = "login_sms_channel_cmcc";
				contentKey = "login_sms_format_cmcc";
			}
		}
		String content = null;
		String channel = null;
		// If SPHelper throws or the stored format is rejected by String.format, content and
		// channel may stay null; the log line below falls back to the defaults.
		try {
			String defaultFormatContent = SPHelper.getInstance().getString(contentKey, DEFAULT_CONTENT_FORMAT);
			channel = SPHelper.getInstance().getString(channelKey, DEFAULT_CHANNEL);
			content = String.format(defaultFormatContent, uniqueId);
		} catch (Exception e) {
		}
		LOG.E("LOG", "channel:" + (TextUtils.isEmpty(channel) ? DEFAULT_CHANNEL : channel) + "," + "content:"
				+ (TextUtils.isEmpty(content) ? String.format(DEFAULT_CONTENT_FORMAT, uniqueId) : content));
	}

	/**
	 * 取消当前登录
	 */
	public void cancel() {
		cancelled = true;
	}

	/**
	 * 设置短信登录回调
	 * 
	 * @param callback
	 */
	public void setCallback(SmsLoginCallback callback) {
		this.callback = callback;
	}

	/**
	 * 构造短信登录请求参数
	 * 
	 * @return
	 */
	private Map<String, String> buildLoginParams() {
		ArrayMap<String, String> map = new ArrayMap<String, String>();
		map.put(SmsLoginParamKeys.VER, "1.0");// 框架版本,这里是1.0
		map.put(SmsLoginParamKeys.CHANNEL_ID, Device.CHANNEL_ID);// 渠道号
		map.put(SmsLoginParamKeys.VERSION_ID, Device.APP_UPDATE_VERSION);// 版本号
		map.put(SmsLoginParamKeys.IMEI, DeviceInfor.getIMEI());// IMEI
		map.put(SmsLoginParamKeys.DEVICE, DeviceInfor.mModelNumber);// 设备型号
		// The current account's user name is sent so the server can bind the SMS login to it.
		map.put(SmsLoginParamKeys.USER_NAME, Account.getInstance().getUserName());// 绑定用户名传入
		map.put(SmsLoginParamKeys.UNIQUE_ID, uniqueId);// 唯一ID
		map.put(SmsLoginParamKeys.IS_BINDME, "1");
		AccountIdeaSync.putCommonParams(map);
		return map;
	}

	/**
	 * 生成唯一ID
	 * 
	 * @return
	 */
	private String generateUniqueId() {
		return UUID.randomUUID().toString();
	}

	private void createHandler() {
		handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case MSG_LOGIN_SUCCESS:
					onLoginSucceeded();
					break;

				case MSG_LOGIN_FAILED:
					onLoginFailed(msg.arg1);
					break;

				}
			}
		};
	}

	/**
	 * 登录失败回调
	 */
	private void onLoginFailed(int errno) {
		// Cancels first so the polling thread stops at its next sendRequest check. Codes 0 and
		// ERROR_NO_NETWORK skip the toast; resultMsg is cleared so a later failure does not repeat
		// an old server message.
		cancel();

		if (errno != ERROR_NO_NETWORK && errno != 0) {
			if (TextUtils.isEmpty(resultMsg)) {
				APP.showToast(AppConstants.TIP_LOGIN_FAIL);
			} else {
				APP.showToast(resultMsg + APP.getString(R.string.login_fail_tip));
			}

			resultMsg = "";
		}
		// Drops any failure message still queued so a late failure cannot follow this result.
		handler.removeMessages(MSG_LOGIN_FAILED);

		if (callback != null)
			callback.onComplete(false, null, errno, "", null, false, false);
	}

	/**
	 * 登录成功回调
	 */
	private void onLoginSucceeded() {
		APP.showToast(AppConstants.TIP_LOGIN_SUCCESS);
		handler.removeMessages(MSG_LOGIN_FAILED);
		if (callback != null) {
			if (callback != null) {
				// loginData, loginFlag and accountFlag are inherited fields, filled when
				// parseResponse accepted the reply.
				callback.onComplete(true, null, 0, "", loginData, loginFlag, accountFlag);
			}
		}
	}

	/**
	 * 短信登录任务类,和服务器轮循通信处理
	 * 
	 */
	private class SmsLoginTask extends Thread {

		/**
		 * Polling gives up 15000 ms after the first poll and keeps at least 3000 ms between posts.
		 */
		private static final int TIMEOUT_MS = 15000;
		private static final int RETRY_DELAY_MS = 3000;
		/**
		 * 0 means polling has not started; the first isTimedOut call stamps the start time.
		 */
		private long startTime = 0;

		@Override
		public void run() {
			super.run();
			sendRequest();
		}

		/**
		 * 构造请求URL并发送请求
		 */
		private void sendRequest() {
			if (cancelled) {
				return;
			}
			if (isTimedOut()) {
				return;
			}

			try {
				// Example: the last post was 1000 ms ago, so the thread sleeps 2000 ms. On the
				// first poll lastRequestTime is 0, so diffTime is large and no sleep happens;
				// diffTime <= 0 after a clock change also skips the sleep.
				long diffTime = System.currentTimeMillis() - lastRequestTime;
				if (diffTime < RETRY_DELAY_MS && diffTime > 0) {
					long delayTime = (RETRY_DELAY_MS - diffTime);
					Thread.sleep(delayTime);
					LOG.I("LOGIN", "sleep " + delayTime);
				}
			} catch (InterruptedException e) {
				e.printStackTrace();
			}

			lastRequestTime = System.currentTimeMillis();

			Map<String, String> map = buildLoginParams();
			request = new HttpPostTask(responseListener);
			request.post(URL.appendURLParamNoSign(URL.URL_ACCOUNT_SMS_LOGIN), map);
		}

		private HttpCallback responseListener = new HttpCallback() {

			@Override
			public void onHttpEvent(int id, Object data) {
				boolean success;
				switch (id) {
				case 0: // 请求失败,再次轮询
					if (!isActive()) {
						onLoginFailed(ERROR_NO_NETWORK);
						return;
					}
					// Repeats the poll from inside the callback; the cancel and timeout checks at
					// the top of sendRequest end the loop.
					sendRequest();
					break;

				case 5: // 请求成功
					if (!isActive()) {
						onLoginFailed(ERROR_NO_NETWORK);
						return;
					}
					success = parseResponse((String) data);
					if (success) {
						handler.sendEmptyMessage(MSG_LOGIN_SUCCESS);
					} else if (resultCode == RETRY_ERROR_CODE) {
						// 需要准备重试
						sendRequest();
					} else {
						onLoginFailed(resultCode);
					}
					break;
				// Event 11 ends the login with ERROR_SEND_FAILED while the request is still
				// active.
				case 11:
					if (!isActive()) {
						return;
					}
					onLoginFailed(ERROR_SEND_FAILED);
					break;
				}
			}
		};

		/**
		 * The timeout is checked only when a poll is about to be sent. Example: start at t, next
		 * poll at t+15001 ms, so the login fails with ERROR_TIMEOUT and no further poll is made.
		 */
		private boolean isTimedOut() {
			if (startTime == 0) {
				startTime = System.currentTimeMillis();
				return false;
			} else if (System.currentTimeMillis() - startTime > TIMEOUT_MS) {
				onLoginFailed(ERROR_TIMEOUT);
				return true;
			}
			return false;
		}
	}

}
