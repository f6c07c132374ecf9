/*
 * Launch activity that starts Cordova and loads its configured start URL into the web view.
 */
package com.gf.mobile.portal;

import android.os.Bundle;

import org.apache.cordova.CordovaActivity;

public class MainActivity extends CordovaActivity {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		loadUrl(launchUrl);
	}
}
