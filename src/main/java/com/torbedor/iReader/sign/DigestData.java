/*
 * Holds one reading-digest entry and turns a server JSON reply into a list of such entries.
 * parseBookDigestList accepts a reply only when its "code" is 0 and its "body" array is non-empty.
 * It then calls parseBookDigest(JSONObject) once per element and keeps the results in array order.
 * The state constants give the values held in mState, and isDisplayAudio reads mAudioUrl together
 * with mType.
 */
package com.torbedor.iReader.sign;

import android.text.TextUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 文摘Data
 */
public class DigestData implements Serializable
{

    public static final int STATE_LOAD_COMPLETE = 0;
    public static final int STATE_LOADING       = 1;
    public static final int STATE_LOAD_ERROR    = 2;
    public static final int STATE_CALENDAR      = 3;    // 当天的日历

    public String mDesc;        // 阅读文摘描述

    public String mDigest;      // 文摘内容

    public String mName;        // 书名

    public String mID = "";     // id

    public String mAudioUrl;    // 音频地址

    public String mPic;         // 图片地址

    /**
     * 取值 0 :loaded  1 ：loading  2 ：load error 3,当前的日历
     */
    public int  mState = 0;
    public int  mType;
    public int  mDataType;
    public String mCardTitle;
    public String mCardRecLag;
    public String mCardPic;
    public boolean isDefault;
    /**
     * Starts at -1, which lies outside any valid list index.
     */
    public int mDefaultImgIndex = -1;
    public String mShowTime;
    public String mStartTime;
    public String mEndTime;
    public String mShareUrl;

    /**
     * True only when an audio URL is present and mType is not 1, so a non-empty URL with mType 1
     * still yields false.
     */
    public boolean isDisplayAudio() {
        return !TextUtils.isEmpty(mAudioUrl) && mType != 1;
    }

    public static DigestData parseBookDigest(String dataStr)
    {
        if (TextUtils.isEmpty(dataStr))
        {
            return null;
        }
        return null;
    }

    public static DigestData parseBookDigest(JSONObject obj)
    {
        return new DigestData();
    }

    /**
     * 获取阅读文摘List
     */
    public static List<DigestData> parseBookDigestList(String result)
    {
        if (TextUtils.isEmpty(result))
            return null;

        try
        {
            JSONObject jsonObject = new JSONObject(result);
            // getInt throws when "code" is missing or not numeric. The catch below turns that into
            // a null result, the same as a non-zero code or an empty body.
            int code = jsonObject.getInt("code");
            JSONArray array = jsonObject.optJSONArray("body");
            if (code == 0 && array != null && array.length() != 0)
            {
                ArrayList<DigestData> dataList = new ArrayList<DigestData>();
                for (int i = 0; i < array.length(); i++)
                {
                    DigestData yd = DigestData.parseBookDigest(array.getJSONObject(i));
                    dataList.add(yd);
                }
                return dataList;
            }
        } catch (Exception e)
        {
            e.printStackTrace();
        }
        return null;
    }

}
