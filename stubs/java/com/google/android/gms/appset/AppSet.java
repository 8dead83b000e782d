// Stand-in for Google Play services' app set id API (com.google.android.gms.appset.AppSet): hands out the app's client.
package com.google.android.gms.appset;

import android.content.Context;

public final class AppSet
{
    private AppSet() {}

    public static AppSetIdClient getClient(Context context)
    {
        return new AppSetIdClient(context.getApplicationContext());
    }
}
