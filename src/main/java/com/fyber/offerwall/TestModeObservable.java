/*
 * Tracks test-mode state for one network in the test suite. Each event-bus message with code 8
 * carries a network name and an enabled flag; these are stored and Observers are notified.
 * applyTestMode flips the adapter's persistent test mode and asks the controller to send a
 * test-mode update.
 */
package com.fyber.offerwall;

import android.os.Handler;
import android.os.Message;

import com.fyber.fairbid.mediation.abstr.NetworkAdapter;
import com.fyber.fairbid.sdk.testsuite.bus.EventBus;

import java.util.Observable;

import kotlin.Pair;

public final class TestModeObservable extends Observable {
  public final TestSuiteNetworkController adapterHolder;
  public final boolean testModeSupported;
  /** Updated by {@link Handler}'s callback */
  public String selectedNetwork;
  /** Updated by {@link Handler}'s callback */
  public boolean testModeEnabled;

  public TestModeObservable(final TestSuiteNetworkController adapterHolder,
      final NetworkAdapterStatus status) {
    this.adapterHolder = adapterHolder;
    // Test mode is offered only when a status exists, the adapter has not started and it can
    // start; a null status gives false.
    testModeSupported = status != null && !status.hasStarted() && status.canStart();
    EventBus.registerReceiver(8, messageCallback);
  }

  /**
   * Field initializers run before the constructor body, so messageCallback is already set when the
   * constructor registers it.
   */
  public final Handler.Callback messageCallback = new Handler.Callback() {
    @Override
    public boolean handleMessage(final Message msg) {
      if (msg.what == 8) {
        final Pair<String, Boolean> data = (Pair<String, Boolean>) msg.obj;
        selectedNetwork = data.getFirst();
        testModeEnabled = data.getSecond();
        setChanged();
        notifyObservers();
      }
      // Returns false whatever the code, so the message is not marked as consumed by this
      // callback.
      return false;
    }
  };

  public void applyTestMode() {
    // Does nothing when test mode is unsupported, including when the adapter has already started.
    if (!testModeSupported) {
      return;
    }

    final NetworkAdapter networkAdapter = adapterHolder.getAdapter();
    if (networkAdapter.hasTestMode()) {
      // A null state counts as disabled, so test mode is switched on; a state whose flag is true
      // switches it off.
      final Pair<String, Boolean> testModeState = adapterHolder.getTestModeInfo();
      // enabled unless the current state is already enabled
      networkAdapter.setTestModePersistently(testModeState == null || !testModeState.getSecond());
    }
    adapterHolder.sendTestModeUpdate();
  }
}
