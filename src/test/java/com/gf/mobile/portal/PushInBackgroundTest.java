package com.gf.mobile.portal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import cn.com.gf.cordova.gfpush.GfPushReceiver;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class PushInBackgroundTest extends HostedTest {

	@Test
	public void aPushWhilePausedIsNotifiedAndDeliveredOnTap() throws Exception {
		String regId = host.init();
		host.pause();

		host.pushServer.push(regId, new JSONObject("{\"mid\":\"m2\",\"content\":\"again\"}"));
		// Delivery goes over the gateway asynchronously, so the test waits up to TIMEOUT_MILLIS
		// for the first notification.
		host.until(AppHost.TIMEOUT_MILLIS, () -> !host.notifications.isEmpty());
		Notification notification = host.notifications.get(0);
		assertEquals("GF Portal", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		assertEquals("again", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		assertEquals(R.drawable.icon, notification.getSmallIcon().getResId());
		// Showing a notification alone must not report m2 as read.
		assertTrue(host.ucServer.device(regId).read.isEmpty());
		host.pushServer.push(regId, new JSONObject("{\"mid\":\"m3\",\"content\":\"third\"}"));
		// Waiting for a size of 2 shows the m3 notification was added beside the m2 one rather
		// than replacing it.
		host.until(AppHost.TIMEOUT_MILLIS, () -> host.notifications.size() == 2);

		// the older notification still opens its own message
		host.tap(notification);
		host.until(AppHost.TIMEOUT_MILLIS, () -> !host.ucServer.device(regId).read.isEmpty());
		assertEquals("[m2]", host.ucServer.device(regId).read.toString());
		String url = host.urls.get(host.urls.size() - 1);
		// The callback's last argument is false here, where a push handled in front ends with
		// ",true)".
		assertTrue(url, url.endsWith(",false)") && url.contains("\"content\":\"again\""));
		NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.NOTIFICATION_SERVICE);
		// After the tap nothing stays posted, not even the newer m3 notification.
		assertTrue(shadowOf(manager).getAllNotifications().isEmpty());
		// the message goes to this app alone
		for (Intent sent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
			// Only broadcasts with the notify action are checked, and each must name this app's
			// package.
			if (sent.getAction().equals(GfPushReceiver.INTENT_ACTION_NOTIFY)) {
				assertEquals(RuntimeEnvironment.getApplication().getPackageName(), sent.getPackage());
			}
		}
	}
}
