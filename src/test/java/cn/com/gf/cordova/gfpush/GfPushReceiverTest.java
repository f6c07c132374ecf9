/*
 * Tests the notify path of GfPushReceiver under Robolectric. notify wraps a content string in a
 * PnsMessage and sends it through a notify intent straight into onReceive. notifications reads
 * back what the shadow notification manager holds.
 */
package cn.com.gf.cordova.gfpush;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import cn.com.gf.cordova.gfpush.pns.PnsMessage;

import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

@RunWith(RobolectricTestRunner.class)
public class GfPushReceiverTest {

	static void notify(String content) {
		PnsMessage msg = new PnsMessage();
		msg.id = "id";
		// A null content gives a message with no data entries at all, rather than a content entry
		// set to null.
		msg.data = content == null ? Collections.<String, String>emptyMap() : Collections.singletonMap("content", content);
		Intent intent = new Intent(GfPushReceiver.INTENT_ACTION_NOTIFY);
		intent.putExtra(GfPushReceiver.EXTRA_PNS_MESSAGE, msg);
		new GfPushReceiver().onReceive(RuntimeEnvironment.getApplication(), intent);
	}

	static ShadowNotificationManager notifications() {
		Application app = RuntimeEnvironment.getApplication();
		return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
	}

	@Test
	public void atMostFiveNotificationsStayTheOldestCancelled() {
		// Notify ids come from the receiver's shared static counter, so the expected ids are
		// relative to its value before this test.
		int first = GfPushReceiver.mNotifyId;
		for (int i = 0; i < 7; i++) {
			notify("message " + i);
		}
		assertEquals(5, notifications().size());
		// Seven posts with five kept means the two oldest are cancelled. The checks expect id
		// first+1 to be gone and ids first+2 through first+6 to be still shown.
		assertNull(notifications().getNotification(first + 1));
		assertTrue(notifications().getNotification(first + 2) != null);
		assertTrue(notifications().getNotification(first + 6) != null);
	}

	@Test
	public void emptyContentPostsNothing() {
		// Both an empty string and a missing content entry must post nothing.
		notify("");
		notify(null);
		assertEquals(0, notifications().size());
	}
}
