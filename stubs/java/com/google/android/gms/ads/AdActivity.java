// Stand-in for Google Mobile Ads' full-screen ad activity (com.google.android.gms.ads.AdActivity): the class only.
package com.google.android.gms.ads;

import android.app.Activity;

public class AdActivity extends Activity {
}
