package com.gf.mobile.portal;

import android.app.Notification;

import cn.com.gf.cordova.gfpush.GfUcService;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: the app as Android starts it, under Robolectric, with both stand-ins. Reads lines
 * from standard input: "<action> <JSON array>" (the web page's cordova.exec), "push <JSON
 * object>" (the push stand-in pushes it to this device's regId), "pause", "resume" and "tap"
 * (the newest notification). After each it prints what the app did. See README.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

	/**
	 * Each command is followed by host.settle with this value before report prints what the app
	 * did.
	 */
	static final long QUIET_MILLIS = 1500;

	/**
	 * These count what has already been printed, so report prints only entries added since the
	 * last command.
	 */
	private int urls;
	private int notifications;
	private int requests;

	@Test
	public void run() throws Exception {
		AppHost host = new AppHost().start();
		System.out.println("push server " + host.pnsHost + ", user-center server " + host.ucHost);
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
		// The end of input ends the loop, and then the host is stopped.
		for (String line; (line = in.readLine()) != null;) {
			line = line.trim();
			if (line.isEmpty()) {
				continue;
			}
			System.out.println("> " + line);
			// The line is split into at most two parts, so a JSON argument keeps its inner spaces.
			String[] parts = line.split("\\s+", 2);
			String arg = parts.length > 1 ? parts[1] : "";
			try {
				if (parts[0].equals("push")) {
					String regId = GfUcService.getRegId();
					// There is no regId until init has got one, so there is nothing to push to.
					if (regId == null) {
						System.out.println("no regId yet");
					} else {
						System.out.println("pushed " + host.pushServer.push(regId, new JSONObject(arg)));
					}
				} else if (parts[0].equals("pause")) {
					host.pause();
				} else if (parts[0].equals("resume")) {
					host.resume();
				} else if (parts[0].equals("tap")) {
					if (host.notifications.isEmpty()) {
						System.out.println("no notification");
					} else {
						host.tap();
					}
				} else {
					// A missing argument becomes an empty JSON array.
					System.out.println(host.exec(parts[0], new JSONArray(arg.isEmpty() ? "[]" : arg)));
				}
			} catch (Exception e) {
				System.out.println("error " + e);
			}
			host.settle(QUIET_MILLIS);
			report(host);
		}
		host.stop();
	}

	private void report(AppHost host) {
		for (; urls < host.urls.size(); urls++) {
			System.out.println("web view: " + host.urls.get(urls));
		}
		for (; notifications < host.notifications.size(); notifications++) {
			Notification n = host.notifications.get(notifications);
			System.out.println("notification: " + n.extras.getCharSequence(Notification.EXTRA_TITLE)
					+ " | " + n.extras.getCharSequence(Notification.EXTRA_TEXT));
		}
		List<String> answered = host.ucServer.answered();
		for (; requests < answered.size(); requests++) {
			System.out.println("user-center: " + answered.get(requests));
		}
	}
}
