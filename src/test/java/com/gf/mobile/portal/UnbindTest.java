package com.gf.mobile.portal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import cn.com.gf.cordova.gfpush.pns.CheckActionTest;

import org.json.JSONArray;
import org.junit.Test;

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
		host.until(AppHost.TIMEOUT_MILLIS, () -> host.ucServer.answered().size() > answered);
		assertTrue(host.ucServer.answered().get(answered).startsWith("regDev "));
		assertNull(host.ucServer.device(regId).uid);
	}
}
