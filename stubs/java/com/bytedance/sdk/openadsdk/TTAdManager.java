// Stand-in for the Pangle (CSJ) ad SDK's manager: hands out ad loaders that load no ad.
package com.bytedance.sdk.openadsdk;

import android.content.Context;

public class TTAdManager {

    /**
     * Fixed text here; the SDK returns its own version.
     */
    public String getSDKVersion() {
        return "stand-in";
    }

    public TTAdNative createAdNative(Context context) {
        return new TTAdNative();
    }

    public void requestPermissionIfNecessary(Context context) {
        // The stand-in collects no device data, so it needs no permission.
    }
}
