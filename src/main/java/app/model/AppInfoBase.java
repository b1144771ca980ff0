/*
 * Declares read-only access to the identifiers, device traits and switches that tracking attaches
 * to events, plus app key, version code and user id; implementations supply every value, nothing
 * here computes one.
 */
package app.model;

/**
 * App and device fields the tracking SDK reports with its events.
 */
public interface AppInfoBase {
	String getAppKey();
	String getImei();
	String getImsi();
	String getMac();
	String getAndroidId();
	String getOaid();
	String getSerial();
	String getResolution();
	String getBrand();
	String getManufacturer();
	String getPackageName();
	String getDeviceId();
	String getChannel();
	String getOsVersion();
	String getModel();
	String getNetwork();
	String getRegion();
	String getLanguage();
	String getTimezone();
	String getCarrier();
	Object getExtra();
	int getVersionCode();
	boolean isEnabled();
	boolean isSendEnabled();
	boolean isRealtime();
	boolean isDebug();
	String getUserId();
}
