/*
 * Checks init end to end. Too few arguments are refused, and a connectivity change with nothing
 * saved runs first, to show that init still works after it. A full init then reports the regId to
 * the page, registers the device with regDev first, and saves the appId, clientKey and push host
 * in the pnsConfig preferences.
 */
package com.gf.mobile.portal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import cn.com.gf.cordova.gfpush.GfUcService;
import cn.com.gf.cordova.gfpush.pns.CheckActionTest;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class InitTest extends HostedTest {

	@Test
	public void initRegistersTheDeviceAndSavesTheSettings() throws Exception {
		// Three arguments, one short of the four that init needs, give this error.
		assertEquals("error init method arguments.length<4", host.exec("init", new JSONArray("[\"a\",\"b\",\"c\"]")));

		// a connectivity change before the first init, with nothing saved
		CheckActionTest.changeConnectivity();
		host.settle(300);

		assertEquals("success ok", host.exec("init", host.initArgs()));
		host.until(AppHost.TIMEOUT_MILLIS, () -> !host.ucServer.answered().isEmpty());
		String regId = GfUcService.getRegId();
		// The regId reaches the page through exactly this JavaScript call.
		assertTrue(host.urls.contains("javascript:window.plugins.gfPushPlugin.receiveRegIdCallback(\"" + regId + "\")"));
		assertTrue(host.ucServer.answered().get(0).startsWith("regDev "));
		assertNotNull(host.ucServer.device(regId));
		SharedPreferences saved = RuntimeEnvironment.getApplication().getSharedPreferences("pnsConfig", Context.MODE_PRIVATE);
		assertEquals(host.pnsHost, saved.getString("pnsHost", null));
		assertEquals(AppHost.APP_ID, saved.getString("appId", null));
		assertEquals(AppHost.CLIENT_KEY, saved.getString("clientKey", null));
	}
}
