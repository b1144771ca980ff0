/*
 * Fetches the signed-in user's profile from one of two endpoints and returns it through
 * UserInfoCallback as a Bundle. requestK12UserInfo, which request() also uses, posts the K12 user
 * name and token with device and shared parameters. requestUserInfo posts the user name, session
 * id, timestamp and a signature from Account.getSign instead. Both paths send a successful HTTP
 * reply to parseUserInfo, which saves the body to Account and fills the bundle with nickname,
 * avatar and binding fields, or reports errno and errmsg on failure.
 */
package com.torbedor.iReader.account;

import android.os.Bundle;
import android.support.v4.util.ArrayMap;

import com.torbedor.iReader.app.Device;
import com.torbedor.iReader.app.DeviceInfor;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.tools.Util;
import com.torbedor.net.HttpCallback;
import com.torbedor.net.HttpPostTask;

import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

import org.json.JSONObject;

/**
 * 拉取用户信息
 * <P>
 * 侦听 {@link #requestUserInfo()}，在回调中更新用户信息的界面
 *
 */
public class UserInfoLoader {
	private HttpPostTask request;
	private UserInfoCallback callback;

	/**
	 * 返回解析的字段
	 */
	class UserInfoKeys {
		/**
		 * 0 成功 否则 失败
		 */
		static final String CODE = "code";

		/**
		 * 失败时错误信息
		 */
		static final String MSG = "msg";
		static final String BODY = "body";

		/**
		 * 手机号
		 */
		static final String PHONE = "phone";

		/**
		 * 性别
		 */
		static final String SEX = "SEX";

		/**
		 * 用户昵称
		 */
		static final String NICK = "nick";

		/**
		 * 用户头像
		 */
		static final String AVATAR = "avatar";
	}

	/**
	 * 需要签名的请求参数
	 */
	class SignParamKeys {
		/**
		 * 用户名
		 */
		static final String USER_NAME = "user_name";

		/**
		 * 会话Id
		 */
		static final String SESSION_ID = "session_id";
		
		/**
		 * 时间戳
		 */
		static final String TIMESTAMP = "timestamp";
		
		/**
		 * 签名
		 */
		static final String SIGN = "sign";
	}

	public UserInfoLoader() {
	}

	/**
	 * 拉取用户的相关信息
	 * <p>
	 * 包括昵称、图像、是否绑定微信账号、绑定手机号等
	 */
	public void requestK12UserInfo() {
		ArrayMap<String, String> map = new ArrayMap<String, String>();
		map.put("device", DeviceInfor.mModelNumber);
		map.put("userName", Account.getInstance().getK12UserName());
		map.put("token", Account.getInstance().getK12Token());
		map.put("imei", DeviceInfor.getIMEI());
		AccountIdeaSync.putCommonParams(map);

		// Put after the shared parameters, so these two values replace any same-keyed entries.
		map.put("channelId", Device.CHANNEL_ID);
		map.put("versionId", Device.APP_UPDATE_VERSION);

		HttpPostTask task = new HttpPostTask(new HttpCallback() {

			@Override
			public void onHttpEvent(int id, Object data) {
				switch (id) {
				case 0: // 请求失败
					if (callback != null) {
						Bundle bundle = new Bundle();
						// A network failure reports errno -1 with no errmsg key.
						bundle.putInt("errno", -1);
						callback.onResult(false, bundle);
					}
					break;

				case 5: // 请求成功
					parseUserInfo((String) data);
					break;
				}
			}
		});

		// onStart fires before the post, so it precedes the result.
		if (callback != null)
			callback.onStart();

		task.post(URL.appendURLParamNoSign(URL.URL_ACCOUNT_K12_USER_INFO), map);
	}

	/**
	 * 请求用户信息
	 */
	public void requestUserInfo() {
		Map<String, String> map = buildSignedParams();

		HttpPostTask task = new HttpPostTask(new HttpCallback() {

			@Override
			public void onHttpEvent(int id, Object data) {
				switch (id) {
				case 0: // 请求失败
					if (callback != null) {
						Bundle bundle = new Bundle();
						bundle.putInt("errno", -1);
						callback.onResult(false, bundle);
					}
					break;

				case 5: // 请求成功
					parseUserInfo((String) data);
					break;
				}
			}
		});

		if (callback != null)
			callback.onStart();
		task.post(URL.appendURLParamNoSign(URL.URL_ACCOUNT_USER_INFO), map);
	}

	/** Loads the signed-in user's profile, by the account service's token (see {@link #requestK12UserInfo()}). */
	public void request() {
		requestK12UserInfo();
	}

	public void setCallback(UserInfoCallback callback) {
		this.callback = callback;
	}

	/**
	 * 构造签名参数
	 * 
	 * @return
	 */
	protected Map<String, String> buildSignedParams() {
		// A TreeMap keeps keys in sorted order for getSortedParamStr: session_id, timestamp,
		// user_name.
		SortedMap<String, String> map = new TreeMap<String, String>();
		map.put(SignParamKeys.USER_NAME, Account.getInstance().getUserName());
		map.put(SignParamKeys.SESSION_ID, Account.getInstance().getSessionId());

		// Millisecond timestamp, so each call signs a different string.
		map.put(SignParamKeys.TIMESTAMP, String.valueOf(System.currentTimeMillis()));
		String sortParams = Util.getSortedParamStr(map);
		String sign = Account.getInstance().getSign(sortParams);
		
		// The sign entry is added after the string was signed, so it is not part of the signed
		// string.
		map.put(SignParamKeys.SIGN, sign);
		return map;
	}

	/**
	 * 解析用户信息并回调结果
	 * 
	 * @param text
	 * @return
	 */
	protected boolean parseUserInfo(String text) {
		String errMsg = "";
		// Starts at 0, so a reply that fails to parse, or has code 0 but no usable body, reports
		// failure with errno 0 and an empty errmsg.
		int retCode = 0;
		Bundle bundle = new Bundle();
		try {
			JSONObject rootObj = new JSONObject(text);
			retCode = rootObj.getInt(UserInfoKeys.CODE);

			if (retCode == 0) {
				JSONObject bodyObj = rootObj.getJSONObject(UserInfoKeys.BODY);
				if (bodyObj != null) {
					// The profile is saved even when no callback is set; the bundle is built only
					// when one is.
					Account.getInstance().saveUserInfo(bodyObj.toString());
					if (callback != null) {
						fillBundle(bodyObj.toString(), bundle);
						callback.onResult(true, bundle);
					}
					return true;
				}
			} else {
				errMsg = rootObj.optString(UserInfoKeys.MSG);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		if (callback != null) {
			bundle.putInt("errno", retCode);
			bundle.putString("errmsg", errMsg);
			callback.onResult(false, bundle);
		}
		return false;
	}

	/**
	 * Parses the body text again; missing keys become empty strings through optString, and the
	 * avatar value is passed through Util.convertAvatar. A parse error leaves the bundle with only
	 * the keys put before it.
	 */
	private void fillBundle(String text, Bundle bundle) {
		try {
			JSONObject rootObj = new JSONObject(text);
			String mNickName = rootObj.optString(UserInfoKeys.NICK);
			String mPhone = rootObj.optString("bindPhone");
			bundle.putString("nick", mNickName);
			String avatar = Util.convertAvatar(rootObj.optString(UserInfoKeys.AVATAR));
			bundle.putString("avatar", avatar);
			bundle.putString("bindPhone", mPhone);
			bundle.putString("bindWechat", rootObj.optString("bindWechat"));
			bundle.putString("bindQQ", rootObj.optString("bindQQ"));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
