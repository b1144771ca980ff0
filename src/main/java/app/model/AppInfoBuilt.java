/*
 * Holds app tracking settings built in two steps: a Builder collects values through chained
 * setters, and build() hands the builder to the private constructor, which assigns each builder
 * field to the matching instance field. The AppInfo getters then return those fields. The getters
 * from isOffline through getTimeout return fixed values without reading any field. Builder fields
 * with no setter here, such as channel, deviceId, endpoint and policy, reach the built object as
 * null, 0 or false.
 */
package app.model;

import app.entity.Policy;
import app.entity.Settings;
import app.listener.TrackCallback;

import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class AppInfoBuilt implements AppInfo {

	private String appId;

	private long sdkVersion;


	private long startTime;

	private String channel;
	private String userId;

	private String deviceId;


	private Map<String, String> extras;

	private boolean enabled;
	private boolean sendEnabled;
	private boolean realtime;
	private boolean debug;

	private JSONObject params;

	private Policy policy;

	private String endpoint;
	private int retryCount;
	private boolean persistent;
	private boolean compress;
	private TrackCallback callback;

	private String language;

	private String region;

	private boolean autoTrack;

	/**
	 * Private, so an instance comes only from Builder.build(). Object references such as extras,
	 * params, policy and callback are assigned directly, so the built object and the builder point
	 * at the same map, JSON and callback instances.
	 */
	private AppInfoBuilt(Builder builder) {
		startTime = builder.startTime;
		sdkVersion = builder.sdkVersion;
		appId = builder.appId;
		channel = builder.channel;
		deviceId = builder.deviceId;
		extras = builder.extras;
		enabled = builder.enabled;
		debug = builder.debug;
		realtime = builder.realtime;
		params = builder.params;
		sendEnabled = builder.sendEnabled;
		autoTrack = builder.autoTrack;
		userId = builder.userId;
		region = builder.region;
		language = builder.language;

		persistent = builder.persistent;
		retryCount = builder.retryCount;
		endpoint = builder.endpoint;
		policy = builder.policy;
		compress = builder.compress;

		callback = builder.callback;
	}

	/**
	 * From here through getTimeout the answers are constant whatever the builder held: isOffline
	 * is false, getSessionId, getSettings, getWhitelist and getProperties return null, and
	 * getTimeout returns 0.
	 */
	@Override
	public boolean isOffline() {
		return false;
	}


	@Override
	public String getSessionId() {
		return null;
	}


	@Override
	public Settings getSettings() {
		return null;
	}


	@Override
	public List<String> getWhitelist() {
		return null;
	}


	@Override
	public JSONObject getProperties() {
		return null;
	}


	@Override
	public int getTimeout() {
		return 0;
	}


	@Override
	public long getStartTime() {
		return startTime;
	}

	@Override
	public long getEndTime() {
		return sdkVersion;
	}

	@Override
	public String getAppId() {
		return appId;
	}

	@Override
	public String getChannel() {
		return channel;
	}

	@Override
	public String getDeviceId() {
		return deviceId;
	}

	@Override
	public Map<String, String> getExtras() {
		return extras;
	}

	@Override
	public boolean isEnabled() {
		return enabled;
	}

	@Override
	public boolean isDebug() {
		return debug;
	}

	@Override
	public boolean isRealtime() {
		return realtime;
	}

	@Override
	public String getUserId() {
		return userId;
	}

	@Override
	public boolean isPersistent() {
		return persistent;
	}

	@Override
	public int getRetryCount() {
		return retryCount;
	}

	@Override
	public String getEndpoint() {
		return endpoint;
	}

	@Override
	public String getRegion() {
		return region;
	}

	@Override
	public Policy getPolicy() {
		return policy;
	}

	@Override
	public boolean isCompress() {
		return compress;
	}

	@Override
	public TrackCallback getCallback() {
		return callback;
	}

	/**
	 * Collects values before build(). enabled, debug, sendEnabled and autoTrack start true and
	 * realtime starts false. Every other field starts at Java's default of null, 0 or false unless
	 * a setter below changes it.
	 */
	public static class Builder {
		private long startTime;
		private long sdkVersion;
		private String appId;
		private String channel;
		private String deviceId;
		private String userId;
		private Map<String, String> extras;
		private boolean enabled = true;
		private boolean debug = true;
		private boolean realtime = false;
		private boolean persistent;

		private int retryCount;

		private String language;
		private String region;

		private boolean compress;
		private String endpoint;
		private Policy policy;
		private TrackCallback callback;


		private JSONObject params;
		private boolean sendEnabled = true;
		private boolean autoTrack = true;


		public Builder setAppId(String appId) {
			this.appId = appId;
			return this;
		}

		public Builder setEnabled(boolean enabled) {
			this.enabled = enabled;
			return this;
		}

		public Builder setDebug(boolean debug) {
			this.debug = debug;
			return this;
		}

		public Builder setUserId(String userId) {
			this.userId = userId;
			return this;
		}

		public Builder setRealtime(boolean realtime) {
			this.realtime = realtime;
			return this;
		}

		public Builder setCompress(boolean compress) {
			this.compress = compress;
			return this;
		}


		/**
		 * Each call makes a new AppInfoBuilt from the builder's current values, so a setter called
		 * after build() affects only later builds and never an object already returned.
		 */
		public AppInfoBuilt build() {
			return new AppInfoBuilt(this);
		}
	}
}
