// Stand-in for the Ogury SDK's consent entry: the consent is logged.
package com.ogury.cm;

import android.util.Log;

public final class OguryChoiceManagerExternal {
    private OguryChoiceManagerExternal() {
    }

    public static void setConsent(boolean consent, String source) {
        Log.d("Ogury", "consent " + consent + " from " + source);
    }
}
