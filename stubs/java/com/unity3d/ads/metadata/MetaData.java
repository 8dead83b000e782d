// Stand-in for the UnityAds SDK's metadata store (consent and privacy flags).
package com.unity3d.ads.metadata;

import android.content.Context;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

public class MetaData {

    private static final Map<String, Object> COMMITTED = new HashMap<>();

    private final Map<String, Object> values = new HashMap<>();

    public MetaData(Context context) {
    }

    public boolean set(String key, Object value) {
        values.put(key, value);
        return true;
    }

    public void commit() {
        synchronized (COMMITTED) {
            // These values go into a map that nothing reads, unlike the SDK's commit.
            COMMITTED.putAll(values);
        }
        Log.d("UnityAds", "metadata " + values);
    }
}
