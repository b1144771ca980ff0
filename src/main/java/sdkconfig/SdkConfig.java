/*
 * Stores the server's choice of location and statistics SDK providers in SPHelper under two fixed
 * keys. The setters write the given string straight through, and this class only writes the
 * values.
 */
package sdkconfig;

import com.torbedor.iReader.DB.SPHelper;

/**
 * Which third-party SDK the app uses for location ("lbs", e.g. "baidu") and for statistics
 * (e.g. "youmeng"), as chosen by the server's config; kept in {@link SPHelper}.
 */
public class SdkConfig {

    private static final String KEY_LBS = "sdk_lbs_provider";
    private static final String KEY_STAT = "sdk_stat_provider";

    private static final SdkConfig INSTANCE = new SdkConfig();

    private SdkConfig() {
    }

    public static SdkConfig getInstance() {
        return INSTANCE;
    }

    public void setLbsProvider(String provider) {
        SPHelper.getInstance().setString(KEY_LBS, provider);
    }

    public void setStatProvider(String provider) {
        SPHelper.getInstance().setString(KEY_STAT, provider);
    }
}
