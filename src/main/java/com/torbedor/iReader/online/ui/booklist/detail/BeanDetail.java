/*
 * Holds one book list's detail as read from the server. BeanDetailParser.parseBean fills the
 * header fields and the nested BeanUpdate, and leaves both book lists null. BeanUpdate groups the
 * fields the owner can edit, and BookListRequest.updateInfo and updateSetting read them back when
 * they send changes.
 */
package com.torbedor.iReader.online.ui.booklist.detail;

import java.io.Serializable;
import java.util.ArrayList;

/** A book list's detail as the server answers it (see BeanDetailParser). */
public class BeanDetail implements Serializable {

    /** The fields the owner can change. */
    public static class BeanUpdate implements Serializable {
        public String mId;
        public String mName;
        /**
         * Starts with a value rather than null, so a BeanUpdate built without parsing still has a
         * description. parseBean overwrites it with optString, which never gives null.
         */
        public String mDescription = "";
        /** "yes" when others may add books to the list. */
        public String mCanAdd;
        /** "public" when others can see and share the list. */
        public String mIsPublic;
        public int mTotalBookCount;
        /** How many books others added (the supplement list). */
        public int mTotalRepNum;

        public int getTotalBookCount() {
            return mTotalBookCount;
        }
    }

    /**
     * Created with the object, so parseBean and BookListRequest can write and read mBeanUpdate.mId
     * without a null check.
     */
    public BeanUpdate mBeanUpdate = new BeanUpdate();
    /**
     * parseBean leaves this null; the books are read separately with BeanDetailParser.parseBooks.
     */
    public ArrayList<AbsBeanDetail> mDetailBookList;
    public ArrayList<AbsBeanDetail> mReplenishBookList;
    /** "check" while the list is being reviewed. */
    public String mStatus;
    public int mType;
    public String mUserNick;
    public int mUserLevel;
    /** The owner's user name. */
    public String mUserName;
    public String mTag;
    public String mAvatarUrl;
    public int mCommentNum;
    public int mFavNum;
    public int mLikeNum;
    /** "true" while the user can still collect the list. */
    public String mFavAble;
    /** "true" while the user can still like the list. */
    public String mLikeAble;
    public long mCreateTime;
}
