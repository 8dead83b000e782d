// Stand-in for the myTarget SDK's activity (the adapter checks that it is on the class path).
package com.my.target.common;

import android.app.Activity;

public class MyTargetActivity extends Activity {
}
