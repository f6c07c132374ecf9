/*
 * Runs plugin actions through host.exec with JSON arguments and checks what comes back. It looks
 * at the answer strings, at the debug log written under the plugin's tag, at whether contacts
 * access is requested, and at the callback URL that the echo action loads into the page.
 */
package com.gf.mobile.portal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;

import java.util.Arrays;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowLog;

public class PluginActionsTest extends HostedTest {

	@Test
	public void debugSwitchesTheDebugLog() throws Exception {
		assertEquals("success ok", host.exec("setDebugOn", new JSONArray()));
		host.exec("isPushOn", new JSONArray());
		assertEquals("success ok", host.exec("setDebugOff", new JSONArray()));
		host.exec("isPushOn", new JSONArray());
		// isPushOn runs once with debug on and once with debug off, so exactly one matching trace
		// line is expected under the plugin's tag.
		long logged = ShadowLog.getLogsForTag("cn.com.gf.gfpush.GfPushPlugin").stream()
				.filter(log -> log.msg.equals("execute action=isPushOn")).count();
		assertEquals(1, logged);
	}

	@Test
	public void isPushOnAnswersTrue() throws Exception {
		assertEquals("success true", host.exec("isPushOn", new JSONArray()));
		// and asks for no contacts access
		PermissionsRequest asked = shadowOf(host.controller.get()).getLastRequestedPermission();
		// getLastRequestedPermission is null when nothing was asked, and then this passes. Only
		// the last request is checked for READ_CONTACTS.
		assertFalse(asked != null && Arrays.asList(asked.requestedPermissions).contains(Manifest.permission.READ_CONTACTS));
	}

	@Test
	public void echoAnswersTheTextAndCallsTheMessageCallback() throws Exception {
		assertEquals("success hello", host.exec("echo", new JSONArray("[\"hello\"]")));
		// The newest URL must be the message callback carrying mid 'aa', whatever text was echoed.
		assertEquals("javascript:window.plugins.gfPushPlugin.receiveMessageCallback({'mid':'aa'})",
				host.urls.get(host.urls.size() - 1));
	}
}
