/*
 * Static helpers for the sign-in feature. They build a cache file path per device and user, parse
 * the sign-in reply into SignData, and create default objects for when there is no reply. They
 * also keep a clock offset that follows server time, format dates and send a click analytics
 * event. parseSignData passes the reply's "tip" string to parseTipList, and formatDate turns the
 * server timestamp into the yyyyMMdd day stored with it.
 */
package com.torbedor.iReader.sign;

import android.support.v4.util.ArrayMap;
import android.text.TextUtils;

import com.vellelor.iReader.dj.zhdu.R;
import com.torbedor.iReader.Platform.Collection.behavior.BEvent;
import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.Device;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.tools.DeviceIdUtil;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.MD5;
import com.torbedor.iReader.tools.StringUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class SignHelper
{

	/**
	 * @return 签到缓存文件路径
	 */
	public static String getBackupPath()
	{
		StringBuilder sb = new StringBuilder();
		sb.append(PATH.getBackupDir());
		// The file name joins the MD5 of the device id with the user name, "&" and
		// Device.DEVICE_TAG, so each account on each device gets its own file.
		sb.append(SignHelper.getDeviceKey());
		sb.append(SignHelper.getUserKey());
		sb.append(".sign");
		return sb.toString();
	}

	private static final String getDeviceKey()
	{
		return MD5.getMD5(DeviceIdUtil.getDeviceId(APP.getAppContext()));
	}

	private static final String getUserKey()
	{
		String uid = Account.getInstance().getUserName();
		if (StringUtils.isEmpty(uid))
		{
			uid = "";
		}
		uid += "&" + Device.DEVICE_TAG;
		return uid;
	}

	/**
	 * 解析签到接口返回的数据封装到签到数据对象中
	 * */
	public static SignData parseSignData(String result)
	{
		if (TextUtils.isEmpty(result))
		{
			return null;
		}

		SignData data = null;
		try
		{
			JSONObject obj = new JSONObject(result);
			int code = obj.getInt("code");
			JSONObject signInBody = obj.optJSONObject("body");

			// A missing "code" throws and is caught, so the method returns null in that case, just
			// as for a non-zero code or a missing body.
			if (code == 0 && signInBody != null)
			{
				data = new SignData();
				data.is_signed = signInBody.optInt("isSigned") == 1;
				data.userId = getUserName2();
				// optInt yields 0 when the key is absent, which replaces the 20-minute default.
				data.cacheTime = signInBody.optInt("cacheTime");
				data.current_ts = signInBody.optLong("currentTs");
				// currentTs is in seconds, so it is scaled to milliseconds before being formatted
				// in the default time zone.
				data.formatDate = formatDate(data.current_ts * 1000);
				JSONArray buttonArray = signInBody.optJSONArray("button");
				if (null !=buttonArray && buttonArray.length() !=0){
					// Only the first button is used. getString throws if icon, text or url is
					// missing, and since data is already assigned, the partly filled object is
					// still returned.
					JSONObject button = buttonArray.getJSONObject(0);
					if (button != null){
						data.buttonIconUrl = button.getString("icon");
						data.buttonText = button.getString("text");
						data.buttonUrl = button.getString("url");
					}
				}

				// "tip" holds JSON array text inside a string, not a nested array.
				String tip = signInBody.getString("tip");
				parseTipList(data,tip);
			}
		} catch (Exception e)
		{
			e.printStackTrace();
		}
		return data;
	}

	public static void parseTipList(SignData data,String tip){
		if (data == null || TextUtils.isEmpty(tip)){
			return;
		}
		try {
			JSONArray json = new JSONArray(tip);
			if (json.length()>0){
				data.tipListStr = json.toString();
				List<SignData.TipItem> list = new ArrayList<>();
				for (int i = 0; i < json.length(); i++) {
					JSONObject jsonObject2 = json.getJSONObject(i);
					if (jsonObject2 != null) {
						SignData.TipItem item = new SignData.TipItem(jsonObject2.optString("id"), jsonObject2.optString("name"), jsonObject2.optString("url"));
						list.add(item);
					}
				}

				// tipList is replaced only after every element has been read, so a bad element
				// leaves the earlier list in place, although tipListStr has already been set.
				data.tipList = list;
			}
		}catch (Exception e){
			LOG.e(e);
		}
	}

	/**
	 * 构造一个默认的数据
	 */
	public static  SignData createDefaultSignData(){
		SignData data = new SignData();
		// is_signed stays false, so calling getTipShowList on this object seeds the not-signed
		// tip.
		data.isDefault = true;
		return data;
	}

	public static DigestData createDefaultDigest()
	{
		DigestData data = new DigestData();
		data.mDigest = APP.getString(R.string.sign_default_text1);
		data.mName = "";
		data.isDefault = true;
		data.mPic = "";
		return data;
	}

	public static String getUserName2(){
		return Account.getInstance().getUserName();
	}

	private static long serverTimeBase, localTimeBase;
	public static void setServerTime(long serverTime){
		serverTimeBase = serverTime;
		localTimeBase = System.currentTimeMillis();
	}

	/** 根据服务器返回的时间推算当前时间，未设置时返回本地时间
	 * */
	public static long getServerTime(){
		// Adds the local time elapsed since setServerTime to the server base. A base of 1,000,000
		// set at local time 400,000 and read at local time 400,500 gives 1,000,500. A base of 0
		// counts as unset.
		return serverTimeBase != 0 ? serverTimeBase + (System.currentTimeMillis() - localTimeBase) : System.currentTimeMillis();
	}

	public static String getCurrentDate(){
		// Uses the local clock, not getServerTime.
		return formatDate(System.currentTimeMillis());
	}

	public static String formatDate(long time){
		return new SimpleDateFormat("yyyyMMdd").format(new Date(time));
	}

	public static void reportEvent(String page, String event){

	}

	public static void reportError(String msg){

	}

	/**
	 * 签到、领取福利点击埋点
	 */
	public static void reportSignClick(boolean isDrawTab){
		ArrayMap<String, String> map = new ArrayMap<>();
		map.put("page_type", "bookshelf");
		//书架
		map.put("page_name", "书架");
		//推荐位
		map.put("block_type", "sec");
		map.put("cli_res_id","");
		map.put("block_id", "");
		map.put("block_pos","");//推荐位位置
		// The two branches differ only in the resource name and type, the block name and the
		// station id.
		if (isDrawTab){
			//领取福利
			map.put("cli_res_name", "领取福利");
			//按钮draw
			map.put("cli_res_type", "draw");
			//书架推荐书单
			map.put("block_name", "书架推荐书单");
			map.put("station_uid", "S155973601966557");
		}else {
			map.put("cli_res_name", "签到");
			map.put("cli_res_type", "sign_in");
			//书架推荐位
			map.put("block_name", "书架推荐位");
			map.put("station_uid", "S155973590219935");
		}

		BEvent.clickEvent(map,true,null);
	}
}
