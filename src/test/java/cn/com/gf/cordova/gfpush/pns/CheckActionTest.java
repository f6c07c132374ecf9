package cn.com.gf.cordova.gfpush.pns;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.net.ConnectivityManager;

import com.gf.mobile.portal.AppHost;
import com.gf.mobile.portal.HostedTest;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class CheckActionTest extends HostedTest {

	long regIdCallbacks() {
		return host.urls.stream().filter(url -> url.contains("receiveRegIdCallback")).count();
	}

	@Test
	public void aConnectivityChangeStartsFromSavedSettingsAndWakesASleepingClient() throws Exception {
		// settings that an earlier run saved
		PnsConfig config = new PnsConfig();
		config.appId = AppHost.APP_ID;
		config.clientKey = AppHost.CLIENT_KEY;
		config.pnsHost = host.pnsHost;
		config.saveToSharedPreferences(RuntimeEnvironment.getApplication());

		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		host.until(AppHost.TIMEOUT_MILLIS, () -> regIdCallbacks() == 1);

		host.pushServer.dropConnections();
		host.until(AppHost.TIMEOUT_MILLIS, () -> host.service.mPnsService.mPnsClient.mState == ClientState.SLEEP);
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		// far sooner than the 30 s back-off
		host.until(10000, () -> regIdCallbacks() == 2);
		assertEquals(ClientState.CONNECTED, host.service.mPnsService.mPnsClient.mState);
	}
}
