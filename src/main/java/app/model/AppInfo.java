/*
 * Read-only view of app tracking settings: identity, timing, channel, device and user ids, on or
 * off flags, retry count, endpoint and region, policy, callback, session data, whitelist,
 * properties and timeout, exposed only through getters.
 */
package app.model;

import app.entity.Policy;
import app.entity.Settings;
import app.listener.TrackCallback;

import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public interface AppInfo {
	String getAppId();

	long getStartTime();

	long getEndTime();

	String getChannel();

	String getDeviceId();

	Map<String, String> getExtras();

	boolean isEnabled();

	boolean isDebug();

	boolean isRealtime();

	String getUserId();

	boolean isPersistent();

	int getRetryCount();

	String getEndpoint();

	String getRegion();

	Policy getPolicy();

	boolean isCompress();

	TrackCallback getCallback();

	boolean isOffline();


	String getSessionId();


	Settings getSettings();


	List<String> getWhitelist();


	JSONObject getProperties();


	int getTimeout();

}
