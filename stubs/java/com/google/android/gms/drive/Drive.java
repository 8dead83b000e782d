// Stand-in for Google Play services' Drive (com.google.android.gms.drive): the app-folder scope that
// cloud saves (snapshots) need.
package com.google.android.gms.drive;

import com.google.android.gms.common.api.Scope;

public final class Drive
{
    private Drive() {}

    public static final Scope SCOPE_APPFOLDER = new Scope("https://www.googleapis.com/auth/drive.appdata");
}
