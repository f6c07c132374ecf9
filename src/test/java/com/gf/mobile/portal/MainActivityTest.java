/*
 * Checks that starting MainActivity loads the bundled index.html into the web view with id 100,
 * and that the Cordova plugin manager creates GfPushPlugin under that name.
 */
package com.gf.mobile.portal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import cn.com.gf.cordova.gfpush.GfPushPlugin;

import org.apache.cordova.CordovaWebView;
import org.apache.cordova.CordovaWebViewEngine;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	@Test
	public void startLoadsStartPageAndCreatesPushPlugin() {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		// 100 is the same id that AppHost uses to find the web view.
		WebView view = activity.findViewById(100);
		assertEquals("file:///android_asset/www/index.html", shadowOf(view).getLastLoadedUrl());
		// The WebView is the Cordova engine view, which leads back to the CordovaWebView and its
		// plugin manager.
		CordovaWebView appView = ((CordovaWebViewEngine.EngineView) view).getCordovaWebView();
		assertTrue(appView.getPluginManager().getPlugin("GfPushPlugin") instanceof GfPushPlugin);
	}
}
