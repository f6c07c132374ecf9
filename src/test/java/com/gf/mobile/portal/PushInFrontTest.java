package com.gf.mobile.portal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;

public class PushInFrontTest extends HostedTest {

	static final String CALLBACK = "javascript:window.plugins.gfPushPlugin.receiveMessageCallback(";


	@Test
	public void aPushReachesThePageAndIsAckedAndRead() throws Exception {
		String regId = host.init();

		host.pushServer.push(regId, new JSONObject("{\"mid\":\"m1\",\"content\":\"hello\"}"));
		host.until(AppHost.TIMEOUT_MILLIS, () -> host.ucServer.device(regId).read.contains("m1"));
		String url = host.urls.get(host.urls.size() - 1);
		assertTrue(url, url.startsWith(CALLBACK) && url.endsWith(",true)"));
		// The argument is cut out by removing the CALLBACK prefix and the ",true)" suffix. For
		// example, CALLBACK + {"mid":"m1","content":"hello"} + ",true)" leaves just the JSON
		// object.
		JSONObject data = new JSONObject(url.substring(CALLBACK.length(), url.length() - ",true)".length()));
		assertEquals("m1", data.getString("mid"));
		assertEquals("hello", data.getString("content"));
		assertTrue(host.pushServer.unacked(regId).isEmpty());
		assertTrue(host.notifications.isEmpty());
	}
}
