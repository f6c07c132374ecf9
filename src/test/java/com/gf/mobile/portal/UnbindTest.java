package com.gf.mobile.portal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import cn.com.gf.cordova.gfpush.pns.CheckActionTest;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

public class UnbindTest extends HostedTest {

	@Test
	public void unbindReleasesTheUser() throws Exception {
		String regId = host.init();
		host.exec("bind", new JSONArray("[\"alice\"]"));
		host.until(AppHost.TIMEOUT_MILLIS, () -> "alice".equals(host.ucServer.device(regId).uid));

		assertEquals("success ok", host.exec("unbind", new JSONArray()));
		host.until(AppHost.TIMEOUT_MILLIS, () -> host.ucServer.device(regId).uid == null);

		// the regId comes again on reconnection, and the user stays unbound
		int answered = host.ucServer.answered().size();
		CheckActionTest.reconnect(host);
		// The count taken just before reconnect means this waits only for requests made after the
		// reconnection.
		host.until(AppHost.TIMEOUT_MILLIS, () -> host.ucServer.answered().size() > answered);
		// The first request after reconnecting must be regDev. The next line checks that the uid
		// stays null.
		assertTrue(host.ucServer.answered().get(answered).startsWith("regDev "));
		assertNull(host.ucServer.device(regId).uid);
	}

	/**
	 * The log message must match exactly, under the GfUcService tag.
	 */
	static boolean logged(String msg) {
		return ShadowLog.getLogsForTag("cn.com.gf.gfpush.GfUcService").stream().anyMatch(log -> log.msg.equals(msg));
	}

	@Test
	public void aUserUnboundBeforeTheRegIdIsNotBoundWhenItComes() throws Exception {
		host.exec("bind", new JSONArray("[\"alice\"]"));
		// bind is called with no regId yet, so the test waits for the service's "no regId" error
		// for bindUser.
		host.until(AppHost.TIMEOUT_MILLIS, () -> logged("api=bindUser,error=no regId"));
		host.exec("unbind", new JSONArray());
		host.until(AppHost.TIMEOUT_MILLIS, () -> logged("api=unBindUser,error=no regId"));

		String regId = host.init();
		assertTrue(host.ucServer.answered().get(0).startsWith("regDev "));
		assertNull(host.ucServer.device(regId).uid);
	}
}
