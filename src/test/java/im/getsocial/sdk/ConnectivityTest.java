/*
 * Drives the SDK through a change in connectivity under Robolectric. The test clears the active
 * network before the SDK starts, then queues a game authentication and a save while offline. It
 * then installs a connected wifi network and broadcasts the change. It checks that authentication
 * completes, that the saved state reaches the test server's store, and that an open content view
 * was told once of the new state. Last, it sends a bare connectivity broadcast with only a mobile
 * network connected and waits for OperationHandler.connectivity to turn true again.
 */
package im.getsocial.sdk;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import im.getsocial.sdk.UI.ContentView;
import im.getsocial.sdk.operation.OperationHandler;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

/** A device that starts offline: the game and a save wait for the network, and go out once it comes. */
@RunWith(RobolectricTestRunner.class)
public class ConnectivityTest {

  @Test
  public void goingOnlineAuthenticatesTheGameFlushesTheQueueAndTellsTheOpenScreens() {
    ConnectivityManager connectivityManager = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
    // Cleared before TestSdk.start, so the SDK finds no network from its first check, as the
    // assertion on OperationHandler.connectivity confirms.
    shadowOf(connectivityManager).setActiveNetworkInfo(null);
    final GetSocial getSocial = TestSdk.start();
    assertFalse(OperationHandler.connectivity);
    getSocial.authenticateGame(TestSdk.KEY);
    // nanoTime makes the saved state unique, so the later wait can only match this run's save in
    // the shared server store.
    final String state = "offline-" + System.nanoTime();
    getSocial.save(state);
    final List<Boolean> told = new ArrayList<>();
    GetSocial.getController().showContentView(new ContentView(TestSdk.activity) {
      @Override
      public void onNetworkStateChanged(boolean connected) {
        told.add(connected);
      }
    });
    TestSdk.await(() -> true);
    // Even after the queued work has had its chance, the game is still unauthenticated while
    // offline.
    assertFalse(getSocial.isGameAuthenticated());

    shadowOf(connectivityManager).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
        ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
    TestSdk.activity.sendBroadcast(TestSdk.connectivity(true));
    TestSdk.await(() -> getSocial.isGameAuthenticated() && TestSdk.SERVER.store.saves.containsValue(state));
    // Exactly one notification, with true: the view was not told anything while the device stayed
    // offline.
    assertEquals(List.of(true), told);

    // A change without the no-connectivity extra, on a device with no wifi radio.
    TestSdk.online(false);
    shadowOf(connectivityManager).setNetworkInfo(ConnectivityManager.TYPE_WIFI, null);
    shadowOf(connectivityManager).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
        ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
    TestSdk.activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
    // With wifi absent and only mobile connected, the SDK must find the connection through the
    // mobile entry to set connectivity true.
    TestSdk.await(() -> OperationHandler.connectivity);
  }
}
