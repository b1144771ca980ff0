/*
 * Implements AppInfoBase as a plain holder of app key, device, locale, network and carrier
 * strings, an extra object, on or off flags and a user id. None of its code assigns these fields,
 * so each getter returns whatever the fields hold, which is null or false for a fresh instance.
 * The IMEI, IMSI, MAC, Android id, OAID, serial, resolution, brand, manufacturer and package-name
 * getters return null, and getVersionCode returns 0, without reading any field.
 */
package app.model;

public class AppInfoImpl implements AppInfoBase {
	private String appKey;
	private String deviceId;
	private String channel;

	private String osVersion;
	private String model;
	private String network;
	private String region;
	private String language;
	private String timezone;
	private String carrier;
	private Object extra;
	private boolean enabled;
	private boolean sendEnabled;
	private boolean realtime;
	private boolean debug;
	private String userId;

	@Override
	public String getAppKey() {
		return appKey;
	}

	/**
	 * Constant getters: null whatever state the object holds, through getPackageName.
	 */
	@Override
	public String getImei() {
		return null;
	}

	@Override
	public String getImsi() {
		return null;
	}


	@Override
	public String getMac() {
		return null;
	}


	@Override
	public String getAndroidId() {
		return null;
	}


	@Override
	public String getOaid() {
		return null;
	}


	@Override
	public String getSerial() {
		return null;
	}


	@Override
	public String getResolution() {
		return null;
	}


	@Override
	public String getBrand() {
		return null;
	}


	@Override
	public String getManufacturer() {
		return null;
	}


	@Override
	public String getPackageName() {
		return null;
	}

	@Override
	public String getDeviceId() {
		return deviceId;
	}

	@Override
	public String getChannel() {
		return channel;
	}

	@Override
	public String getOsVersion() {
		return osVersion;
	}

	@Override
	public String getModel() {
		return model;
	}

	@Override
	public String getNetwork() {
		return network;
	}

	@Override
	public String getRegion() {
		return region;
	}

	@Override
	public String getLanguage() {
		return language;
	}

	@Override
	public String getTimezone() {
		return timezone;
	}

	@Override
	public String getCarrier() {
		return carrier;
	}

	@Override
	public Object getExtra() {
		return extra;
	}

	/**
	 * Always 0; no field backs the version code.
	 */
	@Override
	public int getVersionCode() {
		return 0;
	}

	@Override
	public boolean isEnabled() {
		return enabled;
	}

	@Override
	public boolean isSendEnabled() {
		return sendEnabled;
	}

	@Override
	public boolean isRealtime() {
		return realtime;
	}

	@Override
	public boolean isDebug() {
		return debug;
	}

	@Override
	public String getUserId() {
		return userId;
	}
}
