// Stand-in for Google Mobile Ads' bidding signals (com.google.android.gms.ads.query.QueryInfo): generate answers on a
// thread of its own with a query naming the format and the request's extras, plus a fresh id, Base64.
package com.google.android.gms.ads.query;

import android.content.Context;
import android.util.Base64;

import com.google.android.gms.ads.AdFormat;
import com.google.android.gms.ads.AdRequest;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

public class QueryInfo {

    private final String query;

    private QueryInfo(String query) {
        this.query = query;
    }

    public static void generate(Context context, AdFormat format, AdRequest request, QueryInfoGenerationCallback callback) {
        new Thread(() -> {
            if (context == null) {
                callback.onFailure("No context");
                return;
            }
            String signal = "format=" + format + ";" + request.toString().trim() + ";id=" + UUID.randomUUID();
            callback.onSuccess(new QueryInfo(Base64.encodeToString(signal.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP)));
        }, "QueryInfo").start();
    }

    public String getQuery() {
        return query;
    }
}
