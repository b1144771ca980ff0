/*
 * Fluent configuration contract: each setter returns the ConfigBuilder, so calls can be chained to
 * supply the app key, listeners, network sender, permission handler, JSON and flag providers, and
 * Options. Most parameters are marked non-null, so callers must pass real objects rather than null
 * to clear a setting.
 */
package app.config;

import android.support.annotation.NonNull;

import app.callback.ConfigListener;
import app.callback.ActionListener;
import app.callback.NetworkSender;
import app.callback.PermissionHandler;
import app.callback.JsonProvider;
import app.callback.FlagProvider;
import app.entity.Options;

public interface ConfigBuilder {
	public ConfigBuilder setAppKey(String appkey);

	public ConfigBuilder setActionListener(@NonNull ActionListener listener);

	public ConfigBuilder setNetworkSender(@NonNull NetworkSender send);

	public ConfigBuilder setConfigListener(@NonNull ConfigListener config);

	public ConfigBuilder setPermissionHandler(@NonNull PermissionHandler handler);

	public ConfigBuilder setJsonProvider(@NonNull JsonProvider extra);


	public ConfigBuilder setFlagListener(@NonNull FlagProvider flag);

	public ConfigBuilder setOptions(@NonNull Options options);
}
