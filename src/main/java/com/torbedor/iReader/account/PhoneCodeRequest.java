/*
 * Asks the server to deliver a login verification code by SMS or voice call and reports the
 * outcome through a PhoneCodeCallback. requestPhoneCode builds a form map from device data, the
 * optional country code, a send counter shared by all instances and the caller's flag, then posts
 * it. The HTTP callback maps event 0 to a failure and event 5 to a parse of the JSON reply.
 * parseResponse writes code, message, interval and remains into instance fields that the callback
 * then reads, so those values always come from this instance's latest parsed reply.
 */
package com.torbedor.iReader.account;

import android.support.v4.util.ArrayMap;
import android.text.TextUtils;

import com.torbedor.iReader.app.Device;
import com.torbedor.iReader.app.DeviceInfor;
import com.torbedor.iReader.app.URL;
import com.torbedor.net.HttpCallback;
import com.torbedor.net.HttpPostTask;

import org.json.JSONObject;

/**
 * 手机验证码请求类,用于登录模块手机号校验请求<br/>
 * <p>
 * <strong>Usage:</strong><br/>
 * <ul>
 * <li>1. {@link #setCallback(PhoneCodeCallback)} 设置回调监听<br/>
 * <li>2. {@link #setCountryCode(String)} 设置国家码<br/>
 * <li>3. {@link #requestPhoneCode(String, int, String)} 发起请求<br/>
 * </ul>
 *
 */
public class PhoneCodeRequest {

	private HttpPostTask request;

	private PhoneCodeCallback callback;

	/**
	 * 下次可请求的时间间隔, 默认120
	 */
	private int interval;

	/**
	 * 剩余的可尝试验证码请求次数
	 */
	private int remains;

	/**
	 * Static, so the count is shared by every instance; it is pre-incremented before each send, so
	 * the first request sends times=1, the second times=2, and nothing shown resets it.
	 */
	public static int sendCount = 0;

	/**
	 * Sent as the sendType value through String.valueOf, so 0 becomes "0" and 1 becomes "1".
	 */
	public static final int SEND_TYPE_SMS = 0;
	public static final int SEND_TYPE_VOICE = 1;

	/**
	 * 请求参数
	 */
	public static class PhoneCodeParamKeys {

		/**
		 * 设备IMEI
		 */
		static final String IMEI = "imei";

		/**
		 * 设备型号
		 */
		static final String DEVICE = "device";

		/**
		 * 发码次数
		 */
		static final String TIMES = "times";

		/**
		 * 目前没用
		 */
		static final String P1 = "p1";

		/**
		 * 渠道号
		 */
		static final String CHANNEL_ID = "channelId";

		/**
		 * 版本号
		 */
		static final String VERSION_ID = "versionId";

		/**
		 * 手机号
		 */
		static final String PHONE = "phone";

		/**
		 * 验证码获取方式
		 * 0:短信 1:语音
		 */
		static final String SEND_TYPE = "sendType";

		/**
		 * 请求标志
		 */
		static final String FLAG = "flag";

		/**
		 * 国家码
		 */
		static final String COUNTRY_CODE = "country_code";

		/**
		 * 请求标志的取值
		 */
		public static final String TYPE_1 = "1";
		public static final String TYPE_2 = "2";
		public static final String TYPE_3 = "3";
		public static final String TYPE_4 = "4";
	}

	/**
	 * 响应参数
	 */
	public static class ResponseKeys {

		/**
		 * 0表示成功，其它表示失败
		 */
		static final String CODE = "code";

		/**
		 * 提示信息
		 */
		static final String MSG = "msg";

		static final String BODY = "body";


		/**
		 * 下次可请求的间隔,默认120
		 */
		static final String INTERVAL = "interval";

		/**
		 * 剩余的可尝试验证码请求次数
		 */
		static final String REMAINS = "remains";

	}

	/**
	 * Verify sms or call to your phone.
	 */
	enum VerifyType {

		/**
		 * Send verification code to your phone by sms.
		 */
		sms,

		/**
		 * Verify a voice call to your phone.
		 */
		phone
	}

	/**
	 * 设置国家码 <br> <b>Note:</b>可以不设
	 */
	public void setCountryCode(String countryCode) {
		this.countryCode = countryCode;
	}

	public void setCallback(PhoneCodeCallback callback) {
		this.callback = callback;
	}

	private String countryCode;

	/**
	 * Set by parseResponse only; on a network failure the callback gets message from the previous
	 * reply, or null if no reply has been parsed yet.
	 */
	private int responseCode;

	private String message;

	/**
	 * 请求验证码
	 * 
	 * @param requestSource
	 *            请求标志
	 */
	public void requestPhoneCode(final String phone, final int sendType, String requestSource) {
		final ArrayMap<String, String> map = new ArrayMap<String, String>();
		if (!TextUtils.isEmpty(countryCode)) {
			map.put(PhoneCodeParamKeys.COUNTRY_CODE, countryCode);
		}
		map.put(PhoneCodeParamKeys.DEVICE, DeviceInfor.mModelNumber);// 设备型号
		map.put(PhoneCodeParamKeys.TIMES, String.valueOf(++sendCount));
		map.put(PhoneCodeParamKeys.CHANNEL_ID, Device.CHANNEL_ID);// 渠道号
		map.put(PhoneCodeParamKeys.VERSION_ID, Device.APP_UPDATE_VERSION);// 版本号
		map.put(PhoneCodeParamKeys.IMEI, DeviceInfor.getIMEI());// IMEI
		map.put(PhoneCodeParamKeys.PHONE, phone);// 手机号

		map.put(PhoneCodeParamKeys.SEND_TYPE, String.valueOf(sendType));// 0:短信 1:语音

		// 请求来源
		map.put(PhoneCodeParamKeys.FLAG, requestSource);

		// Shared parameters are added into the same map after the request's own keys.
		AccountIdeaSync.putCommonParams(map);

		request = new HttpPostTask(new HttpCallback() {

			@Override
			public void onHttpEvent(int id, Object data) {
				switch (id) {
					case 0: // 请求失败
						if (callback != null) {
							// On failure the last argument is the interval from the latest reply,
							// while on success the same position carries remains.
							callback.onComplete(false, -1, message, sendType, interval);
						}
						break;
					case 5: // 请求成功
						boolean success = parseResponse((String) data);
						if (callback != null) {
							callback.onComplete(success, responseCode, message, sendType, remains);
						}
						break;
				}
			}

		});

		// onStart fires before the post, so it always precedes onComplete.
		if (callback != null)
			callback.onStart();

		request.post(URL.appendURLParamNoSign(URL.URL_ACCOUNT_K12_PCODE_GET), map);
	}

	/**
	 * 解析响应
	 * 
	 * @param response
	 * @return
	 */
	private boolean parseResponse(String response) {
		boolean success = false;
		try {
			// getInt throws when "code" is missing, and the catch then leaves success false even
			// though message and the other fields may keep older values.
			JSONObject rootObj = new JSONObject(response);
			responseCode = rootObj.getInt(ResponseKeys.CODE);

			// 处理错误信息
			message = rootObj.optString(ResponseKeys.MSG);

			// optJSONObject returns null when "body" is absent; the following optInt call then
			// throws into the catch, so the result is false even when code is 0.
			JSONObject bodyObj = rootObj.optJSONObject(ResponseKeys.BODY);
			// Both interval and remains fall back to 120 when their keys are missing from a
			// present body.
			interval = bodyObj.optInt(ResponseKeys.INTERVAL, 120);
			remains = bodyObj.optInt(ResponseKeys.REMAINS, 120);

			if (responseCode == 0)
				success = true;
		} catch (Exception e) {}
		return success;
	}
}
