// Stand-in for the Pangle (bytedance) ad SDK: no SDK is served here; an empty ad manager.
package com.bytedance.sdk.openadsdk;

public class TTAdManager {
}
