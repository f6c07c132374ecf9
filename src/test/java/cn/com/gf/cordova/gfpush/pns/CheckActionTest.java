package cn.com.gf.cordova.gfpush.pns;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.net.ConnectivityManager;

import com.gf.mobile.portal.AppHost;
import com.gf.mobile.portal.HostedTest;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class CheckActionTest extends HostedTest {

	/** Saves the settings as an earlier run of init did. */
	public static void saveSettings(AppHost host) {
		PnsConfig config = new PnsConfig();
		config.appId = AppHost.APP_ID;
		config.clientKey = AppHost.CLIENT_KEY;
		config.pnsHost = host.pnsHost;
		config.saveToSharedPreferences(RuntimeEnvironment.getApplication());
	}

	public static void changeConnectivity() {
		// A connectivity broadcast makes the app check its saved settings and start or wake the
		// push client.
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
	}

	/** The push server drops the connection; once the client sleeps, a connectivity change wakes it. */
	public static void reconnect(AppHost host) throws Exception {
		host.pushServer.dropConnections();
		// Waiting for SLEEP first makes the broadcast find a sleeping client, not one still
		// connecting.
		host.until(AppHost.TIMEOUT_MILLIS, () -> host.service.mPnsService.mPnsClient.mState == ClientState.SLEEP);
		changeConnectivity();
	}

	public static long regIdCallbacks(AppHost host) {
		// AppHost notes a URL loaded again as a new entry, so this counts every delivery.
		return host.urls.stream().filter(url -> url.contains("receiveRegIdCallback")).count();
	}

	@Test
	public void aConnectivityChangeStartsFromSavedSettingsAndWakesASleepingClient() throws Exception {
		saveSettings(host);
		changeConnectivity();
		host.until(AppHost.TIMEOUT_MILLIS, () -> regIdCallbacks(host) == 1);

		reconnect(host);
		// far sooner than the 30 s back-off
		host.until(10000, () -> regIdCallbacks(host) == 2);
		assertEquals(ClientState.CONNECTED, host.service.mPnsService.mPnsClient.mState);
	}

	@Test
	public void aCheckAfterThePushThreadEndedStartsItAgain() throws Exception {
		saveSettings(host);
		// a gateway name that makes no socket address ends the push thread
		host.pushServer.gatewayHost = "push_gw";
		changeConnectivity();
		// service stays null until the first started intent has been run.
		host.until(AppHost.TIMEOUT_MILLIS, () -> host.service != null && host.service.mThread.getState() == Thread.State.TERMINATED);

		// A reachable gateway again, so the next check can connect.
		host.pushServer.gatewayHost = "127.0.0.1";
		changeConnectivity();
		host.until(AppHost.TIMEOUT_MILLIS, () -> regIdCallbacks(host) == 1);
	}
}
