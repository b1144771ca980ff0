/*
 * Serializable data holder for one push message: its id, title, content, action, icon, payload and
 * display style. It also holds constant codes for notice types, network conditions, actions and
 * message types.
 */
package com.torbedor.iReader.thirdplatform.push;

import java.io.Serializable;

import org.json.JSONObject;

public class PushItem implements Serializable
{

    /**
     * A fixed version id keeps earlier serialized items readable as long as the fields stay
     * compatible.
     */
    private static final long serialVersionUID = 6884880080924702285L;

    public static final String TYPE_DOT = "reddot";

    public static final String TYPE_NOTICE_AND_DOT = "noticebar";

    /**
     * TYPE_NOTICE is the same string as TYPE_NOTICE_AND_DOT, so the two cannot be told apart.
     */
    public static final String TYPE_NOTICE = TYPE_NOTICE_AND_DOT;

    public static final int DJ_TYPE_TEST = 100;

    public String mPushContent;

    public String mPushIconURL;

    public String mPushData;

    public String mPushExtralStr;

    public int mPushNet = 0;

    public PushStyle mPushStyleData;

    public String mPushTitle;

    public String mPushID;

    public String mPushAction;

    public String mPushInvaidTime;

    public static final int NET_WIFI = 1;

    public static final int NET_NOT_WIFI = 2;

    public static final int NET_ALL = 3;

    public static final int ACTION_LINK_OUTSIDE = 1;

    public static final int ACTION_LINK_WITHIN = 2;

    public static final int ACTION_OPEN_APP = 3;

    public static final int ACTION_START_SHELF = -3;
    
    public static final int ACTION_APM_CHANNAL = -9;

    public static final int ACTION_APP_DOWNLOAD = -4;

    public static final int ACTION_APP_PAGE = -5;

    public static final int ACTION_SAFE_MODE = -6;

    public static final int ACTION_REFRESH_PULL = -7;

    public static final int ACTION_MSG_CHANNEL = -8;

    public static final int ACTION_ADD_BOOK_SHELF = -99;

    public static final int TYPE_TOASE = 1;

    public static final int TYPE_FORCE_TEST = 2;

    /**
     * TYPE_MSG_CENTER shares the value 2 with TYPE_FORCE_TEST, and TYPE_UPLOAD_HTTP_LOG shares 1
     * with TYPE_TOASE, so a value alone doesn't say which constant it came from.
     */
    public static final int TYPE_MSG_CENTER = 2;

    public static final int TYPE_NEW_MSG_CENTER = 3;

    public static final int TYPE_BREAK_PAY = 4;

    public static final int TYPE_UPDATE_NOTIFY = 6;

    public final static int TYPE_UPLOAD_HTTP_LOG = 1;

    public PushItem(String pushId, String pushTitle, String pushContent,String pushAction)
    {
        // Chaining to the no-argument constructor guarantees that mPushStyleData exists before
        // setStyle can be called.
        this();
        mPushID = pushId;
        mPushTitle = pushTitle;
        mPushContent = pushContent;
        mPushAction=pushAction;
    }

    public PushItem()
    {
        mPushStyleData = new PushStyle();
    }

    public void setStyle(String styleName, JSONObject styleData)
    {
        mPushStyleData.onParser(styleName, styleData);
    }

}
