/*
 * Checks that clickMsg after init succeeds and that the user center then records the message id as
 * clicked for this device.
 */
package com.gf.mobile.portal;

import static org.junit.Assert.assertEquals;

import org.json.JSONArray;
import org.junit.Test;

public class ClickMsgTest extends HostedTest {

	@Test
	public void clickMsgReportsTheClick() throws Exception {
		String regId = host.init();

		assertEquals("success ok", host.exec("clickMsg", new JSONArray("[\"m7\"]")));
		host.until(AppHost.TIMEOUT_MILLIS, () -> host.ucServer.device(regId).clicked.contains("m7"));
	}
}
