/*
 * Checks that setBadge after init sends the count to the user center, which stores it for this
 * device.
 */
package com.gf.mobile.portal;

import static org.junit.Assert.assertEquals;

import cn.com.gf.cordova.gfpush.GfUcService;

import org.junit.Test;

public class BadgeTest extends HostedTest {

	@Test
	public void setBadgeResetsTheBadge() throws Exception {
		String regId = host.init();

		GfUcService.setBadge(7);
		assertEquals(7, host.ucServer.device(regId).badge);
	}
}
