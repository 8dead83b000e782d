/*
 * Shows the test suite's splash screen with the SDK version and a close button that finishes the
 * activity. While the fragment is resumed, one handler is registered with EventBus for two message
 * codes, and both codes are posted as delayed messages with delays read from integer resources.
 * The first message shows the progress group and close button, and the second replaces the
 * progress text with the extended-fetching message. onPause unregisters the handler and removes
 * both pending messages.
 */
package com.fyber.offerwall;

import android.app.Fragment;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.fyber.fairbid.sdk.R;
import com.fyber.fairbid.sdk.testsuite.bus.EventBus;

public final class SplashScreenFragment extends Fragment {

    /**
     * These constants are message codes on the event bus, not durations; the actual delays come
     * from resources in onResume.
     */
    private static final int SPLASH_SCREEN_MIN_DISPLAY_TIME = 3;
    private static final int SPLASH_SCREEN_EXTENDED_DURATION = 7;

    public final Handler.Callback messageHandler = msg -> {
        switch (msg.what) {
            case SPLASH_SCREEN_MIN_DISPLAY_TIME:
                // Uses getView() without a null check; onPause removes both pending codes before
                // the fragment leaves the resumed state.
                getView().findViewById(R.id.progress_group).setVisibility(View.VISIBLE);
                final View view = getView().findViewById(R.id.TestSuite_CloseImageButton);
                view.setVisibility(View.VISIBLE);
                break;
            case SPLASH_SCREEN_EXTENDED_DURATION:
                ((TextView) getView().findViewById(R.id.progress_message)).setText(
                        R.string.fb_ts_configuration_fetching_extended);
                break;
        }

        return false;
    };

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {

        final View view = inflater.inflate(R.layout.fb_fragment_splash_screen, container, false);
        final TextView sdkVersionText = view.findViewById(R.id.sdk_version);
        // The version shown is a fixed literal formatted into the fb_ts_sdk_version string.
        sdkVersionText.setText(getString(R.string.fb_ts_sdk_version, "3.41.2"));

        final View closeButton = view.findViewById(R.id.TestSuite_CloseImageButton);
        // Closing finishes the whole host activity, not just this fragment.
        closeButton.setOnClickListener(v -> getActivity().finish());

        return view;
    }

    @Override
    public void onPause() {
        // Unregistering comes before removing messages, so neither code reaches this handler while
        // the fragment is paused.
        EventBus.unregisterReceiver(SPLASH_SCREEN_MIN_DISPLAY_TIME, messageHandler);
        EventBus.unregisterReceiver(SPLASH_SCREEN_EXTENDED_DURATION, messageHandler);

        // Removing both codes stops delays that were started but not yet elapsed from firing
        // later.
        EventBus.eventBusMainThread.removeMessages(SPLASH_SCREEN_EXTENDED_DURATION);
        EventBus.eventBusMainThread.removeMessages(SPLASH_SCREEN_MIN_DISPLAY_TIME);

        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();

        EventBus.registerReceiver(SPLASH_SCREEN_MIN_DISPLAY_TIME, messageHandler);
        EventBus.registerReceiver(SPLASH_SCREEN_EXTENDED_DURATION, messageHandler);

        // Each resume posts both messages again, so the delays restart from the latest resume
        // rather than from the first display.
        EventBus.eventBusMainThread.sendEmptyMessageDelayed(SPLASH_SCREEN_MIN_DISPLAY_TIME,
                getResources().getInteger(R.integer.fb_splash_screen_min_duration));
        EventBus.eventBusMainThread.sendEmptyMessageDelayed(SPLASH_SCREEN_EXTENDED_DURATION,
                getResources().getInteger(R.integer.fb_splash_screen_extended_duration));
    }
}
