/*
 * Serves as the Java side of a Qt Android app: static methods called from native code reach the
 * single activity through m_instance and send results back through the native setAppProperty_*
 * setters, keyed by property names. Work that touches the UI or system services is mostly posted
 * with runOnUiThread. Ads are delegated to MyFyber, consent to MyCMP, billing to MyGoogleInApp and
 * game services to MyGooglePlayGameServices, and lifecycle callbacks are forwarded to them. Every
 * static entry point dereferences m_instance, so the activity must be constructed before any of
 * them is called.
 */
package org.qtproject.qt5.android.bindings;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Insets;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.DisplayCutout;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowInsets;
import android.view.WindowManager;

import com.google.android.gms.tasks.Task;
import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;
import com.google.firebase.analytics.FirebaseAnalytics;

public class MyQtActivity extends QtActivity
{
	public MyQtActivity()
	{
        // Publishes this instance for the static methods below; they all rely on it being set.
        m_instance = this;
	}

	public static MyQtActivity m_instance;
	/**
	 * Set by requestBanner and not cleared in this class, so the ad helper is asked for a banner
	 * at most once per process.
	 */
	static public boolean wasBannerRequested = false;
	/**
	 * Latched true by prepareForVibrate when the device reports a vibrator; vibrate returns early
	 * while it is false.
	 */
	static private boolean isPreparedForVibrate = false;
	static private Vibrator mVibrator;
	public static Bundle mySavedInstanceState;
	/**
	 * Holds the last value given to setAdVolume, read later on the UI thread; the default is half
	 * volume.
	 */
	static public float myVolume = 0.5f;

    /**
     * Native setters implemented on the Qt side; each pushes a named value such as "InternetOn" or
     * "insetLeft" into the app.
     */
    public static native void setAppProperty_Bool(String name, boolean value);
    public static native void setAppProperty_Int(String name, int value);
    public static native void setAppProperty_Float(String name, float value);
    public static native void setShowOkDialogFor(String title, String message, String all_languages);
    public static native void setAdBannerClicked();
	public static native void setAdRewardedCompleted();

	/**
	 * Reports connectivity on the UI thread. InternetOn is false with no active network; otherwise
	 * it reflects whether that network has the internet capability. Any exception reports true.
	 * checkIC_Pending is cleared on every path, which tells the native side the result is ready.
	 */
	public static void checkInternetConnection()
	{
		m_instance.runOnUiThread(new Runnable() {

			@Override
			public void run()
			{
                try
				{
					ConnectivityManager cm = (ConnectivityManager) m_instance.getSystemService(Context.CONNECTIVITY_SERVICE);
					Network network = cm.getActiveNetwork();
					if (network==null)
					{
						MyQtActivity.setAppProperty_Bool("InternetOn", false);
					}
					else
					{
						NetworkCapabilities capabilities = cm.getNetworkCapabilities(network);
						MyQtActivity.setAppProperty_Bool("InternetOn", capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET));
					}
				}
				catch(Throwable tr)
				{
                    MyQtActivity.setAppProperty_Bool("InternetOn", true);
					Log.d("Word Wizard: Android", "- Failed to checkInternetConnection ", tr);
				}
				MyQtActivity.setAppProperty_Bool("checkIC_Pending", false);
			}
		});
	}

	/**
	 * Grants permission at the ad helper, then starts the consent flow only when consent checking
	 * is enabled and consent has not yet been recorded.
	 */
	public static void requestPersonalizedAdsPermission()
    {
		MyFyber.requestPersonalizedAdsPermission();
		if(MyConstants.DO_CHECK_FOR_CONSENT && (MyCMP.doInitAds_ConsentGiven==false))
			MyCMP.getConsent();
	}

	/**
	 * Besides revoking at the ad helper, resets stored consent and clears the flag, so the next
	 * requestPersonalizedAdsPermission asks again.
	 */
	public static void revokePersonalizedAdsPermission()
	{
		MyFyber.revokePersonalizedAdsPermission();
		if(MyConstants.DO_CHECK_FOR_CONSENT)
		{
			MyCMP.consentInformation.reset();
			MyCMP.doInitAds_ConsentGiven = false;
		}
	}

	/**
	 * target selects which availability flags to publish: 0 publishes all three, 1 the banner, 2
	 * the interstitial, 3 the rewarded ad; any other value publishes nothing. Nothing is sent
	 * while the ad helper or the activity is missing.
	 */
	public static void updateQtAdStatus(final int target)
	{
		m_instance.runOnUiThread(new Runnable() {
			@Override
			public void run()
			{
				if ( (MyFyber.m_instance!=null) && (MyQtActivity.m_instance!=null) )
				{
					if ( (target==0) || (target==1) )
						MyQtActivity.setAppProperty_Bool("adBannerAvailable", MyFyber.wasFyberBannerReceived);
					if ( (target==0) || (target==2) )
						MyQtActivity.setAppProperty_Bool("adInterstitialAvailable", MyFyber.wasFyberInterstitialReceived);
					if ( (target==0) || (target==3) )
						MyQtActivity.setAppProperty_Bool("adRewardedAvailable", MyFyber.wasFyberRewardedReceived);
				}
			}
		});
	}

	/**
	 * Stores the volume before posting, so the runnable applies the latest value even when several
	 * calls queue up.
	 */
	public static void setAdVolume(float volume)
	{
		MyQtActivity.myVolume = volume;
		m_instance.runOnUiThread(new Runnable() {

			@Override
			public void run()
			{
				MyFyber.setFyberAdVolume(MyQtActivity.myVolume);
			}
		});
	}

	/**
	 * Only the first call reaches the ad helper; later calls just reassign the flag.
	 */
	public static void requestBanner()
	{
		if (!wasBannerRequested)
			MyFyber.requestFyberBanner();
		wasBannerRequested = true;
	}

	/**
	 * Shows an interstitial only after one has been received; otherwise the call does nothing.
	 */
	public static void showInterstitial()
	{
		if (MyFyber.wasFyberInterstitialReceived) MyFyber.showFyberInterstitial();
	}

	/**
	 * Requests a rewarded ad only while none is loaded, so repeated calls don't stack requests.
	 */
	public static void requestRewarded()
	{
		if (!MyFyber.wasFyberRewardedReceived) MyFyber.requestFyberRewarded();
	}

	/**
	 * Shows the rewarded ad only once it has been received.
	 */
	public static void showRewarded()
	{
		if (MyFyber.wasFyberRewardedReceived)
			MyFyber.showFyberRewarded();
	}

	public static void showBannerAd(final boolean showNotHide, final float posX, final float posY, final float bannerWidth, final float bannerHeight)
	{
		MyFyber.showFyberBannerAd(showNotHide, posX, posY, bannerWidth, bannerHeight);
	}

	/**
	 * Estimates the physical diagonal from pixels and DPI. For example, 1600x2560 px at 320 dpi
	 * gives 5.0 by 8.0 inches and a diagonal of about 9.43, which is 6.8 or more, so the result is
	 * true. Any failure counts as not a tablet.
	 */
	public static boolean isTablet()
	{
		try {
			DisplayMetrics dm = m_instance.getResources().getDisplayMetrics();
			float widthInches = dm.widthPixels / dm.xdpi;
			float heightInches = dm.heightPixels / dm.ydpi;
			double screenSize = Math.sqrt(Math.pow(widthInches, 2) + Math.pow(heightInches, 2));
			Log.d("Word Wizard: Android", "{ screenSize:"+screenSize+" }");
			if (screenSize >= 6.8) return true;
		} catch (Throwable tr) {
			Log.d("Word Wizard: Android", "- Failed to compute screen size ", tr);
		}
		return false;
	}

	/**
	 * Publishes the left and top safe insets in pixels. API 30 and later read navigation bar and
	 * cutout insets from the current window metrics, ignoring visibility. API 28–29 use the
	 * cutout's safe insets only when it has bounding rects. Older versions, or a failure on 28–29,
	 * report zero. It runs on the calling thread.
	 */
	public static void computeInsets()
	{
		int insetL = 0;
		int insetT = 0;
		WindowManager wm = m_instance.getWindowManager();
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
		{
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
                        {
                                // The returned display is not used.
                                m_instance.getDisplay();
                                Insets barAndCutoutInsets = wm.getCurrentWindowMetrics().getWindowInsets().getInsetsIgnoringVisibility(WindowInsets.Type.navigationBars() | WindowInsets.Type.displayCutout());
                                insetL = barAndCutoutInsets.left;
                                insetT = barAndCutoutInsets.top;
                        }
                        else
                        {
                                try {
					DisplayCutout cutout = wm.getDefaultDisplay().getCutout();
					if (cutout != null)
					{
						if (cutout.getBoundingRects().size() > 0)
						{
							insetL = cutout.getSafeInsetLeft();
							insetT = cutout.getSafeInsetTop();
						}
					}
				} catch (Throwable tr) {
						Log.d("Word Wizard: Android", "- Failed to getCutout");
				}
                        }
		}
		MyQtActivity.setAppProperty_Int("insetLeft", insetL);
		MyQtActivity.setAppProperty_Int("insetTop", insetT);
	}
	
	/**
	 * All other keys go to the Qt activity's own onKeyDown.
	 */
	@Override
    	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
        	// Volume, mute and zoom keys go to super_onKeyDown instead of Qt's handling
		if ( (event.getKeyCode() == KeyEvent.KEYCODE_VOLUME_UP) || (event.getKeyCode() == KeyEvent.KEYCODE_VOLUME_DOWN) || (event.getKeyCode() == KeyEvent.KEYCODE_VOLUME_MUTE) || (event.getKeyCode() == KeyEvent.KEYCODE_ZOOM_IN) || (event.getKeyCode() == KeyEvent.KEYCODE_ZOOM_OUT) )
			return super.super_onKeyDown(keyCode, event);
		else
			return super.onKeyDown(keyCode, event);
    	}

	/**
	 * Posted to the UI thread; the value is one of the activity orientation constants accepted by
	 * setRequestedOrientation.
	 */
	public static void setScreenOrientation(final int requestedOrientation)
	{
		Log.d("Word Wizard: Android", "............................ setScreenOrientation");
		m_instance.runOnUiThread(new Runnable() {

			@Override
			public void run()
			{
				m_instance.setRequestedOrientation(requestedOrientation);
			}
		});            
	}

	@Override
    	public View onCreateView(String name, Context context, AttributeSet attrs)
	{
		return super.onCreateView(name, context, attrs);
	}

	/**
	 * Forwards the result to game services only when that helper exists, then passes it on to the
	 * Qt activity.
	 */
	@Override
    	public void onActivityResult(final int requestCode, final int resultCode, final Intent data)
	{
		Log.d("Word Wizard: Android", "............................ ActivityResult");
		m_instance.runOnUiThread(new Runnable() {

			@Override
			public void run()
			{
				if (MyGooglePlayGameServices.m_instance != null)
					MyGooglePlayGameServices.onActivityResult(requestCode, resultCode, data);
			}
		});
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * After any configuration change, a 45 ms timer hides the splash screen. Its 50 ms tick
	 * interval exceeds the duration, so only onFinish matters.
	 */
	@Override
	public void onConfigurationChanged(Configuration config)
	{
		super.onConfigurationChanged(config);
		Log.d("Word Wizard: Android", "............................ onConfigurationChanged");
		new CountDownTimer(45,50)
		{
			public void onTick(long millisUntilFinished) {}
			public void onFinish() {
				m_instance.runOnUiThread(new Runnable() {
					@Override
					public void run()
					{
						m_instance.hideSplashScreen(0);
					}
				});
			}
		}.start();
	}

	/**
	 * super.onCreate runs first. The saved bundle is then kept in a static field, and the
	 * analytics helper is created with a Firebase Analytics instance bound to this activity.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		Log.d("Word Wizard: Android", "............................ onCreate");
		mySavedInstanceState = savedInstanceState;

		MyAnalytics.m_instance = new MyAnalytics();
		MyAnalytics.mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
	}


	/**
	 * On the UI thread, when the billing helper exists, its data source is refreshed and then
	 * resumed, in that order. The ad helper is resumed in every case.
	 */
	@Override
    	public void onResume()
	{
		super.onResume();
Log.d("Word Wizard: Android", "............................ Resume");

		m_instance.runOnUiThread(new Runnable() {

			@Override
			public void run()
			{

				if (MyGoogleInApp.m_instance != null)
				{
					MyGoogleInApp.refreshBillingDataSource();
					MyGoogleInApp.billingDataSource.resume();
				}
				
				MyFyber.onResume();
			}
		});

    	}

	/**
	 * Runs the Qt pause first, then notifies the ad helper.
	 */
	@Override
	public void onPause()
	{
Log.d("Word Wizard: Android", "............................ Pause");
		super.onPause();
		
		MyFyber.onPause();
	}

	/**
	 * Runs the Qt stop first, then notifies the ad helper.
	 */
	@Override
	public void onStop()
	{
Log.d("Word Wizard: Android", "............................ Stop");
		super.onStop();
		
		MyFyber.onStop();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		Log.d("Word Wizard: Android", "............................ OnSaveInstanceState");
	}

	/**
	 * Stops game services and tells the ad helper it is quitting, each only if present. It then
	 * kills the process from a UI-thread runnable, so the app does not outlive this activity.
	 */
	@Override
	public void onDestroy()
	{
Log.d("Word Wizard: Android", "............................ Destroy "+Build.VERSION.SDK_INT);
		if (MyGooglePlayGameServices.m_instance != null)
			MyGooglePlayGameServices.onStop();

		if (MyFyber.m_instance!=null)
			MyFyber.aboutToQuit();

		m_instance.runOnUiThread(new Runnable() {
			@Override
			public void run()
			{
				Log.d("Word Wizard: Android", "MyQtActivity.onDestroy() - DONE ");
				android.os.Process.killProcess(android.os.Process.myPid());
			}
		});

		super.onDestroy();
	}

	/**
	 * Fetches the vibrator service again on every call, so mVibrator always reflects the current
	 * service.
	 */
	public static void prepareForVibrate()
	{
		mVibrator = ((Vibrator) m_instance.getSystemService(Context.VIBRATOR_SERVICE));
		if (mVibrator.hasVibrator()) isPreparedForVibrate = true;
	}

	/**
	 * Plays a named haptic pattern: basic with amplitude_level 1–3, select, success, error or
	 * warning; unknown names or levels do nothing. On API 26 and later, waveforms pair durations
	 * with amplitudes, with 0 as a pause, and repeat index -1 plays them once. For example,
	 * success is 50 ms at 10, 100 ms silent, then 150 ms at 6. Older versions use plain durations,
	 * and two-part patterns are split by a timer. Exceptions are only logged.
	 */
	public static void vibrate(String preset, int amplitude_level)
	{
		prepareForVibrate();
		if (!isPreparedForVibrate) return;

		try {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				if (preset.compareTo("basic") == 0) {
					if (amplitude_level == 1) mVibrator.vibrate(VibrationEffect.createWaveform(new long[]{40}, new int[]{6}, -1));
					if (amplitude_level == 2) mVibrator.vibrate(VibrationEffect.createWaveform(new long[]{70}, new int[]{8}, -1));
					if (amplitude_level == 3) mVibrator.vibrate(VibrationEffect.createWaveform(new long[]{150}, new int[]{10}, -1));
				}
				if (preset.compareTo("select") == 0) mVibrator.vibrate(VibrationEffect.createOneShot(50, VibrationEffect.DEFAULT_AMPLITUDE));
				if (preset.compareTo("success") == 0) mVibrator.vibrate(VibrationEffect.createWaveform(new long[]{50, 100, 150}, new int[]{10, 0, 6}, -1));
				if (preset.compareTo("error") == 0) mVibrator.vibrate(VibrationEffect.createWaveform(new long[]{150, 100, 50}, new int[]{6, 0, 10}, -1));
				if (preset.compareTo("warning") == 0) mVibrator.vibrate(VibrationEffect.createWaveform(new long[]{100, 100, 100}, new int[]{10, 0, 6}, -1));
			} else {
				if (preset.compareTo("basic") == 0) {
					if (amplitude_level == 1) mVibrator.vibrate(35);
					if (amplitude_level == 2) mVibrator.vibrate(70);
					if (amplitude_level == 3) mVibrator.vibrate(150);
				}
				if (preset.compareTo("select") == 0) mVibrator.vibrate(50);
				if (preset.compareTo("success") == 0) {
					mVibrator.vibrate(50);
					// The 70 ms duration is shorter than the 100 ms tick interval, so only
					// onFinish fires. The second pulse starts 70 ms after the first was started.
					new CountDownTimer(70, 100) {
						public void onTick(long millisUntilFinished) {
						}

						public void onFinish() {
							mVibrator.vibrate(150);
						}
					}.start();
				}
				if (preset.compareTo("error") == 0) {
					mVibrator.vibrate(150);
					new CountDownTimer(70, 100) {
						public void onTick(long millisUntilFinished) {
						}

						public void onFinish() {
							mVibrator.vibrate(50);
						}
					}.start();
				}
				if (preset.compareTo("warning") == 0) {
					mVibrator.vibrate(100);
					new CountDownTimer(70, 100) {
						public void onTick(long millisUntilFinished) {
						}

						public void onFinish() {
							mVibrator.vibrate(100);
						}
					}.start();
				}
			}
		}

		catch (Exception e)
		{
			Log.d("Word Wizard: Android", "............................ vibrate FAILED ");
		}
	}

	/**
	 * Publishes the SDK level and refreshes mVibrator. hasHaptic is sent only as true, when a
	 * vibrator exists; otherwise nothing is sent and the app keeps its own default.
	 */
	public static void checkCapabilities()
	{
		m_instance.runOnUiThread(new Runnable() {
			
			@Override
			public void run()
			{
				MyQtActivity.setAppProperty_Int("Android_SDK_INT", Build.VERSION.SDK_INT);

				mVibrator = ((Vibrator) m_instance.getSystemService(Context.VIBRATOR_SERVICE));
				if (mVibrator != null)
				{
					if (mVibrator.hasVibrator())
					{
						MyQtActivity.setAppProperty_Bool("hasHaptic", true);
					}
				}
			}
		});
	}

	/**
	 * Asks the in-app review API for a ReviewInfo and, only on success, launches the review flow
	 * on the UI thread. A failed request is silently dropped.
	 */
	public static void askReview()
    {
		ReviewManager manager = ReviewManagerFactory.create(m_instance);
		Task<ReviewInfo> request = manager.requestReviewFlow();
		request.addOnCompleteListener(task -> {
			m_instance.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (task.isSuccessful())
					{
						// We got the ReviewInfo object
						ReviewInfo reviewInfo = task.getResult();
						Task<Void> flow = manager.launchReviewFlow(m_instance, reviewInfo);
						flow.addOnCompleteListener(flowTask -> {
							// The result of the review flow is ignored
						});
					}
				}
			});
		});
	}

	/**
	 * Builds a plain-text send intent with title as the subject and text as the body, then opens
	 * it through a chooser with no heading.
	 */
	public static void shareApp(String file_path, final String title, final String text)
	{
		m_instance.runOnUiThread(new Runnable() {
			
			@Override
			public void run()
			{
				Intent sharingIntent = new Intent();
				sharingIntent.setAction(Intent.ACTION_SEND);
				sharingIntent.putExtra(Intent.EXTRA_SUBJECT, title);
				sharingIntent.putExtra(Intent.EXTRA_TEXT, text);
				sharingIntent.setType("text/plain");
				Intent chooser = Intent.createChooser(sharingIntent, null);
				m_instance.startActivity(chooser);
			}
		});
	}

	/**
	 * Opens the text-to-speech settings screen by its action string in a new task. Failures, such
	 * as no matching activity, are only logged.
	 */
	public static void openSettingsForTTS()
	{
		m_instance.runOnUiThread(new Runnable() {
			
			@Override
			public void run()
			{
				try
				{
					Intent i = new Intent();
					i.setAction("com.android.settings.TTS_SETTINGS");
					i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					m_instance.startActivity(i);
				}
				catch(Throwable tr)
				{
					Log.d("Word Wizard: Android", "- Failed to openSettingsForTTS");
				}
			}
		});
	}
}
