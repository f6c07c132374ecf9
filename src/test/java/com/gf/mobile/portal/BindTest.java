/*
 * Checks that bind with a blank uid sends nothing and that bind with a real uid updates the
 * device. That leaves two user-center requests in all: the registration from init and this bind.
 */
package com.gf.mobile.portal;

import static org.junit.Assert.assertEquals;

import org.json.JSONArray;
import org.junit.Test;

public class BindTest extends HostedTest {

	@Test
	public void bindSendsTheUidAndAnEmptyUidNothing() throws Exception {
		String regId = host.init();

		host.exec("bind", new JSONArray("[\" \"]"));
		assertEquals("success ok", host.exec("bind", new JSONArray("[\"alice\"]")));
		host.until(AppHost.TIMEOUT_MILLIS, () -> "alice".equals(host.ucServer.device(regId).uid));
		host.settle(300);
		assertEquals(2, host.ucServer.answered().size());
	}
}
