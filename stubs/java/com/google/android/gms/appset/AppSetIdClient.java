// Stand-in for Google Play services' app set id client (com.google.android.gms.appset.AppSetIdClient): one id for
// this app, made once and kept in its preferences (app scope: no other app of the developer is here to share it).
package com.google.android.gms.appset;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.UUID;

public class AppSetIdClient
{
    private final Context context;

    AppSetIdClient(Context context)
    {
        this.context = context;
    }

    public Task<AppSetIdInfo> getAppSetIdInfo()
    {
        SharedPreferences preferences = context.getSharedPreferences("appset", Context.MODE_PRIVATE);
        String id = preferences.getString("id", null);
        if (id == null) {
            id = UUID.randomUUID().toString();
            preferences.edit().putString("id", id).apply();
        }
        return Tasks.forResult(new AppSetIdInfo(id, AppSetIdInfo.SCOPE_APP));
    }
}
