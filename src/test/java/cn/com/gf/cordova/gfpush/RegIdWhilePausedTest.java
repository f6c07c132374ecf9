/*
 * Checks that a regId arriving while the activity is paused is held back, with no JavaScript
 * callback and nothing sent to the user center. Resuming must then deliver the regId callback to
 * the page and reach the user center.
 */
package cn.com.gf.cordova.gfpush;

import static org.junit.Assert.assertTrue;

import com.gf.mobile.portal.AppHost;
import com.gf.mobile.portal.HostedTest;

import org.junit.Test;

public class RegIdWhilePausedTest extends HostedTest {

	@Test
	public void aRegIdThatArrivesWhilePausedIsDeliveredOnResume() throws Exception {
		host.exec("init", host.initArgs());
		host.pause();
		host.until(AppHost.TIMEOUT_MILLIS, () -> GfPushReceiver.mRegId != null);
		// Runs the app through a further 300 ms of quiet, so that any delivery made despite the
		// pause would have shown up.
		host.settle(300);
		assertTrue(host.urls.isEmpty());
		assertTrue(host.ucServer.answered().isEmpty());

		host.resume();
		host.until(AppHost.TIMEOUT_MILLIS, () -> !host.ucServer.answered().isEmpty());
		assertTrue(host.urls.contains("javascript:window.plugins.gfPushPlugin.receiveRegIdCallback(\""
				+ GfPushReceiver.mRegId + "\")"));
	}
}
