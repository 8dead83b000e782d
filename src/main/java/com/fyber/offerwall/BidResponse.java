/*
 * Holds one bid's JSON body, its response headers and its price, all set once at construction.
 */
package com.fyber.offerwall;

import java.util.Map;

import org.json.JSONObject;

public final class BidResponse {

    public final JSONObject json;
    public final Map<String, String> headers;
    public final double price;

    public BidResponse(JSONObject json, Map<String, String> headers, double price) {
        this.json = json;
        this.headers = headers;
        this.price = price;
    }
}
