// Stand-in for the Mintegral SDK (com.mbridge.msdk.system.MBridgeSDK): start succeeds with an app id and key (fails on
// empty ones); consent is logged.
package com.mbridge.msdk.system;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.mbridge.msdk.out.SDKInitStatusListener;

import java.util.HashMap;
import java.util.Map;

public class MBridgeSDK {
    public static final String TAG = "Mintegral";
    public static final Handler MAIN = new Handler(Looper.getMainLooper());

    public Map<String, String> getMBConfigurationMap(String appId, String appKey) {
        Map<String, String> map = new HashMap<>();
        map.put("appId", appId);
        map.put("appKey", appKey);
        return map;
    }

    public void init(Map<String, String> configuration, Context context, SDKInitStatusListener listener) {
        Log.d(TAG, "init app " + configuration.get("appId"));
        MAIN.post(() -> {
            String appId = configuration.get("appId");
            String appKey = configuration.get("appKey");
            if (appId == null || appId.isEmpty() || appKey == null || appKey.isEmpty()) {
                listener.onInitFail("app id and app key are needed");
            } else {
                listener.onInitSuccess();
            }
        });
    }

    /** 1: the user consents, 0: not. */
    public void setConsentStatus(Context context, int status) {
        // This only logs in this stub, while the Mintegral SDK keeps the consent status for its
        // later ad requests.
        Log.d(TAG, "GDPR consent " + status);
    }
}
