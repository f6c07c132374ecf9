package com.gf.mobile.portal;

import static org.junit.Assert.assertEquals;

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
	}
}
