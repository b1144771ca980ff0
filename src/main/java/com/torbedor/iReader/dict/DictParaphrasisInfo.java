/*
 * Plain data tree for a dictionary entry; every field may be null. The lookup in DictWrapper fills
 * either mCCInfo, for words without English letters, or mYbsInfos with one element, and leaves the
 * other fields null.
 */
package com.torbedor.iReader.dict;

/**
 * What a dictionary holds for one word: Chinese entries (spellings with their meanings), and for
 * other words the pronunciations with meanings grouped by part of speech, plus inflected forms.
 */
public class DictParaphrasisInfo {

    public CCMeanInfo[] mCCInfos;
    /**
     * The text database lookup fills this with one spelling whose mMeans are the matching lines.
     */
    public CCMeanInfo mCCInfo;
    public DictYbsInfo[] mYbsInfos;
    public DictBxInfo mBxInfo;

    /** A Chinese entry: one item per spelling. */
    public static class CCMeanInfo {
        public CCSpell[] mSpells;
    }

    /** One spelling of a Chinese entry; mWords holds an example per meaning. */
    public static class CCSpell {
        public String mSpell;
        public String[] mMeans;
        public String[] mWords;
        public String mPhrase;
        public String mAntonym;
        public String mSynonym;
        public String mUsage;
        public String mSentences;
    }

    /** Pronunciations (UK, US, other) and the meaning groups that go with them. */
    public static class DictYbsInfo {
        public String mDjFy;
        public String mKkFy;
        public String mCoFy;
        public DictCxsInfo[] mCxsInfo;
    }

    /** One part of speech and its meanings (never null, may be empty). */
    public static class DictCxsInfo {
        public String mCx;
        /**
         * Starts as an empty array so readers need no null check; the lookup replaces it with the
         * split meanings.
         */
        public String[] mJxs = new String[0];
    }

    /** Inflected forms: past, -ing, past participle, third person, plural. */
    public static class DictBxInfo {
        public String mPast;
        public String mIng;
        public String mDone;
        public String mThird;
        public String mPl;
    }
}
