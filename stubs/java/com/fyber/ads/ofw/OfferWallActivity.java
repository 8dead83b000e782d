// Stand-in for com.fyber.ads.ofw.OfferWallActivity, the offer wall product's activity (not part of
// this project): the SDK only compares an activity's class name with it.
package com.fyber.ads.ofw;

import android.app.Activity;

public class OfferWallActivity extends Activity {
}
