/*
 * Holds the sign-in state for one user plus a short list of tips, kept as two parallel lists.
 * tipList has the items and tipShowList has their texts at matching indexes. getTipShowList
 * rebuilds the text list when the two sizes differ, and seeds a default tip when none exist.
 * addTip and removeTip edit both lists at the same index and cap them at five entries, parking one
 * displaced tip so it can be restored later.
 */
package com.torbedor.iReader.sign;

import android.text.TextUtils;

import com.vellelor.iReader.dj.zhdu.R;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.URL;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class SignData implements Serializable
{
	public long current_ts;
	public String formatDate; // 时间戳对应的当天日期
	public boolean is_signed;

	/**
	 * 服务器缓存时间
	 */
	public int cacheTime = 20 * 60; // 20分钟
	public String userId;
	public boolean isDefault;

	public String buttonIconUrl;
	public String buttonText;
	public String buttonUrl;

	public List<TipItem> tipList;
	/**
	 * 显示的tip
	 */
	private List<String> tipShowList;

	/**
	 * The last tip pushed out by addTip at the five-entry cap; removeTip puts it back once there
	 * is room.
	 */
	private TipItem mOldTip;

	public String tipListStr;

	@Override
	public String toString() {
		return "SignData{" +
				"is_signed=" + is_signed +
				", userId='" + userId + '\'' +
				", isDefault=" + isDefault +
				", buttonIconUrl='" + buttonIconUrl + '\'' +
				", buttonText='" + buttonText + '\'' +
				", buttonUrl='" + buttonUrl + '\'' +
				", tipList=" + tipList +
				", tipShowList=" + tipShowList +
				", tipListStr='" + tipListStr + '\'' +
				'}';
	}

	/**
	 * 滚动显示的tip文本
	 */
	public List<String> getTipShowList(){
		if (tipShowList == null){
			tipShowList = new ArrayList<>();
		}

		if (tipList == null){
			tipList = new ArrayList<>();
		}

		if (tipShowList.size()!=tipList.size() || tipList.size() == 0){
			//添加一条默认的数据
			if (tipList.size() == 0){
				// The seeded tip has an empty id, text that depends on is_signed, and the default
				// sign link.
				tipList.add(new TipItem("",APP.getString(is_signed ? R.string.sign_tip : R.string.not_sing_tip), URL.URL_SIGN_JUMP_DEFAULT));
			}

			tipShowList.clear();
			for (TipItem tipItem: tipList){
				if (tipItem !=null)
					tipShowList.add(tipItem.text);
			}
		}

		return tipShowList;
	}

	/**
	 * 添加一条tip
	 */
	public void addTip(TipItem tipItem,int direction){
		if (direction < 0){
			return;
		}
		if (tipList ==null){
			tipList = new ArrayList<>();
		}
		if (tipShowList == null){
			tipShowList = new ArrayList<>();
		}
		getTipShowList();

		if (tipList.size()>0){
			boolean isClear = false;
			for (TipItem item : tipList){
				//有脏数据
				if (TextUtils.isEmpty(item.id)){
					isClear = true;
				}
			}
			if (isClear){
				tipList.clear();
				tipShowList.clear();
			}
		}
		// At five tips the last slot is overwritten: with ids a..e, adding f gives a,b,c,d,f and
		// keeps e in mOldTip.
		if (tipList.size() >=5){
			TipItem oldTip = tipList.set(tipList.size()-1,tipItem);
			if (oldTip !=null && !TextUtils.equals(oldTip.id,tipItem.id)){
				mOldTip = oldTip;
			}
			tipShowList.set(tipShowList.size()-1,tipItem.text);
		}else {
			tipList.add(tipItem);
			tipShowList.add(tipItem.text);
		}

	}

	/**
	 * 删除一条tip
	 */
	public void removeTip(TipItem tipItem) {
		if (tipItem == null || tipList == null || tipList.size() == 0) return;
		getTipShowList();
		int index = -1;
		// Searches from the end and removes only the last tip with a matching id.
		for (int i = tipList.size() - 1; i >= 0; i--) {
			if (TextUtils.equals(tipList.get(i).id, tipItem.id)) {
				index = i;
				tipList.remove(i);
				break;
			}
		}

		if (index >= 0) {
			if (tipShowList.size() > index) {
				tipShowList.remove(index);
			}
		}

		if (tipList.size() == 0) {
			TipItem item = new TipItem("", APP.getString(is_signed ? R.string.sign_tip : R.string.not_sing_tip), URL.URL_SIGN_JUMP_DEFAULT);
			tipList.add(item);
			tipShowList.add(item.text);
		} else if (tipList.size() < 5 && mOldTip != null) {
			tipList.add(mOldTip);
			tipShowList.add(mOldTip.text);
			mOldTip = null;
		}
	}

	public static class TipItem {
		public String id;
		public String text;
		public String url;

		public TipItem(String id, String text, String url){
			this.id = id;
			this.text = text;
			this.url = url;
		}
	}
}
