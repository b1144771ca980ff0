/*
 * Registers a new account with the server from device identifiers alone and, when the reply is
 * accepted, stores the returned user name, registration type and id in Account. requestRegister is
 * throttled by a static timestamp shared by all instances; it posts the parameters and, on a
 * network failure or a rejected reply, calls itself again up to MAX_RETRY_COUNT times, clearing
 * the timestamp so the throttle lets the retry through. Replies that arrive while isActive() is
 * false are ignored. The inherited accountChangeCallback may veto the switch before anything is
 * saved.
 */
package com.torbedor.iReader.account;

import android.support.v4.util.ArrayMap;

import com.torbedor.iReader.app.Device;
import com.torbedor.iReader.app.DeviceInfor;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.adThird.ThirdPartyStats;
import com.torbedor.net.HttpCallback;
import com.torbedor.net.HttpPostTask;

import java.util.Map;

import org.json.JSONObject;

/**
 * 注册请求类
 * <p>
 * 1. 请求注册并解析注册信息
 * </p>
 * 
 *
 */
public class RegisterRequest extends AccountIdeaSync {

	/**
	 * 注册请求参数
	 */
	class RegisterParamKeys {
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
		static final String CHANNEL_ID = "channelId";

		/**
		 * 版本号
		 */
		static final String VERSION_ID = "versionId";
	}

	/**
	 * 注册请求的返回参数
	 */
	class RegisterResponseKeys {
		static final String CODE = "code";

		/**
		 * 返回内容
		 */
		static final String BODY = "body";

		/**
		 * 用户名
		 */
		static final String NAME = "name";

		/**
		 * 注册类型
		 */
		static final String REG_TYPE = "regType";

		/**
		 * 用户昵称
		 */
		static final String NICK = "nick";

		static final String ZYE_ID = "zyeId";

		/**
		 * 用户手机号
		 */
		static final String PHONE = "phone";
	}

	class LegacyResponseKeys {
		/**
		 * 返回码
		 */
		static final String STATUS = "Status";
		/**
		 * 成功注册的值
		 */
		static final String OK = "OK";

		/**
		 * 用户数据
		 */
		static final String DATA = "Data";

		/**
		 * 用户名
		 */
		static final String USER_NAME = "UserName";

		/**
		 * 注册类型
		 */
		static final String RGT = "Rgt";

		/**
		 * 昵称
		 */
		static final String NICK_NAME = "NickName";

		/**
		 * 账号相关信息
		 */
		static final String USER_INFO = "userInfo";

		/**
		 * 手机号
		 */
		static final String PHONE = "phone";

		static final String ZYEID = "zyeid";

		/**
		 * 用户口令
		 */
		static final String USER_TOKEN = "UserToken";
	}

	public void requestRegister() {
		long currentTime = System.currentTimeMillis();
		// Math.abs keeps a clock moved backwards from blocking for good. Example: last post at t,
		// new call at t+60000 ms gives 60000 < 120000, so the call returns with no callback at
		// all.
		if(Math.abs(currentTime - lastRequestTime) < MIN_INTERVAL_MS){
			return;
		}

		lastRequestTime = currentTime;
		// Marks the request active so the HTTP callback, through isActive(), handles the reply.
		activate();
		request = new HttpPostTask(new HttpCallback() {

			@Override
			public void onHttpEvent(int id, Object data) {
				switch (id) {
				case 0: { // 请求失败
					if (!isActive()) {
						return;
					}
					// retryCount belongs to the instance and is never reset, so one instance posts
					// at most four times (first try plus three retries) before reporting failure
					// with code -1. Each retry runs activate and onStart again.
					if (retryCount < MAX_RETRY_COUNT) {
						retryCount++;
						lastRequestTime = 0;
						requestRegister();
					} else {
						if (callback != null) {
							callback.onComplete(false, -1);
						}
					}
				}
					break;

				case 5: { // 请求成功
					boolean success;
					if (!isActive()) {
						return;
					}
					// Parsing fails on a non-zero code, a malformed body or a veto from
					// accountChangeCallback; each of these is retried like a network failure.
					success = parseRegisterResponse((String) data);
					if (!success) {
						if (retryCount < MAX_RETRY_COUNT) {
							retryCount++;
							lastRequestTime = 0;
							requestRegister();
						} else {
							if (callback != null) {
								// resultCode holds the code of the last parsed reply, since
								// parseRegisterResponse stores it before checking it.
								callback.onComplete(false, resultCode);
							}
						}
					} else {
						if (callback != null) {
							callback.onComplete(true, resultCode);
						}
					}
				}
					break;
				}
			}
		});

		Map<String, String> params = buildRegisterParams();
		if (callback != null)
			callback.onStart();
		request.post(URL.appendURLParamNoSign(URL.URL_ACCOUNT_K12_REGIST), params);
	}

	/**
	 * 设置注册回调
	 * 
	 * @param callback
	 */
	public void setCallback(RegisterCallback callback) {
		this.callback = callback;
	}

	/**
	 * 构造注册请求参数
	 * 
	 * @return
	 */
	private Map<String, String> buildRegisterParams() {
		ArrayMap<String, String> map = new ArrayMap<String, String>();
		map.put(RegisterParamKeys.IMEI, DeviceInfor.getIMEI());
		map.put(RegisterParamKeys.CHANNEL_ID, Device.CHANNEL_ID);
		map.put(RegisterParamKeys.VERSION_ID, Device.APP_UPDATE_VERSION);
		map.put(RegisterParamKeys.DEVICE, DeviceInfor.mModelNumber);

		AccountIdeaSync.putCommonParams(map);
		return map;
	}

	/**
	 * 解析注册响应并保存账号信息
	 * 
	 * @param text
	 */
	private boolean parseRegisterResponse(String text) {
		boolean success = false;
		try {
			JSONObject rootObj = new JSONObject(text);

			// Stored in the inherited resultCode before the check, so a rejected reply still
			// reports the server's code through onComplete.
			resultCode = rootObj.getInt(RegisterResponseKeys.CODE);
			if (resultCode != 0) {
				return false;
			}

			JSONObject bodyObj = rootObj.getJSONObject(RegisterResponseKeys.BODY);
			String userName = bodyObj.getString(RegisterResponseKeys.NAME);
			String regType = bodyObj.getString(RegisterResponseKeys.REG_TYPE);
			String zyeId = bodyObj.optString(RegisterResponseKeys.ZYE_ID, "");
			if (accountChangeCallback != null) {
				// A false return stops the switch: the account is not saved and the reply counts
				// as failed, which leads to a retry.
				if (!accountChangeCallback.onBeforeAccountChange(Account.getInstance().getUserName(), userName)) {
					return false;
				}
			}
			Account.getInstance().saveAccount("", "", null, userName, regType, "", "", "");
			Account.getInstance().setZyeId(zyeId);

			// Runs only after the new account and its id are saved, so the sync sees the new user.
			ThirdPartyStats.syncAccount();
			success = true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return success;
	}

	private RegisterCallback callback;
	private HttpPostTask request;

	private int retryCount;

	/**
	 * Static, so the two-minute throttle and the retry reset to 0 apply across every
	 * RegisterRequest instance.
	 */
	private static long lastRequestTime;
	/**
	 * 2 * 60 * 1000 = 120000 ms between accepted calls.
	 */
	private static final int MIN_INTERVAL_MS = 2 * 60 * 1000;// 2分钟执行一次
	private static final int MAX_RETRY_COUNT = 3;
}
