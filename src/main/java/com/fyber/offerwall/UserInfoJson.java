/*
 * Builds a JSON object whose user_id is the current user id, or JSON null when no id is set.
 */
package com.fyber.offerwall;

import com.fyber.fairbid.user.UserInfo;

import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

public final class UserInfoJson {

    public final JSONObject userJson = new JSONObject();

    /**
     * Formats as yyyy-MM-dd HH:mm:ss in the US locale; the static block below fixes its zone to
     * UTC.
     */
    public static final SimpleDateFormat dateFormat =
            new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);

    static {
        dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
    }

    public UserInfoJson() {
        try {

            final String id = UserInfo.getUserId();
            if (id != null) {
                userJson.put("user_id", id);
            } else {
                // JSONObject.NULL keeps the user_id key present, because put with a plain null
                // value removes the key.
                userJson.put("user_id", JSONObject.NULL);
            }

        } catch (JSONException ignore) {
        }
    }


}
