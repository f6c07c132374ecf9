/*
 * Checks that GfPushPnsService, started with a null intent as after a kill and restart, reads the
 * settings saved earlier and connects, which leads to one regId callback in the page.
 */
package cn.com.gf.cordova.gfpush.pns;

import com.gf.mobile.portal.AppHost;
import com.gf.mobile.portal.HostedTest;

import org.junit.Test;
import org.robolectric.Robolectric;

public class ServiceRestartTest extends HostedTest {

	@Test
	public void aServiceRestartedWithoutIntentStartsFromTheSavedSettings() throws Exception {
		CheckActionTest.saveSettings(host);
		// Android restarts a killed sticky service with a null intent
		host.service = Robolectric.buildService(GfPushPnsService.class).create().get();
		host.service.onStartCommand(null, 0, 1);
		host.until(AppHost.TIMEOUT_MILLIS, () -> CheckActionTest.regIdCallbacks(host) == 1);
	}
}
