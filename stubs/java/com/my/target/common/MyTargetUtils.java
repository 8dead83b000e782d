// Stand-in for the myTarget SDK's device info: the device's instance id (one for the app, kept in its preferences).
package com.my.target.common;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Collections;
import java.util.Map;
import java.util.UUID;

public final class MyTargetUtils {
    private MyTargetUtils() {
    }

    public static Map<String, String> collectInfo(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("mytarget_prefs", Context.MODE_PRIVATE);
        String id = prefs.getString("instance_id", null);
        if (id == null) {
            id = UUID.randomUUID().toString();
            prefs.edit().putString("instance_id", id).apply();
        }
        return Collections.singletonMap("instance_id", id);
    }
}
