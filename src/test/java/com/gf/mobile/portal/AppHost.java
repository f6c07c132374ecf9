package com.gf.mobile.portal;

import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import cn.com.gf.cordova.gfpush.GfUcService;
import cn.com.gf.cordova.gfpush.pns.GfPushPnsService;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebViewEngine;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import server.PushServer;
import server.UserCenterServer;

/**
 * Runs the app as Android runs it, under Robolectric, beside the push and user-center
 * stand-ins, and does the host's part: it runs each service intent that the app starts through
 * one GfPushPnsService, runs the main looper, and notes each javascript: URL that the web view
 * loads and each notification posted. Used by the tests and by Start.
 */
public class AppHost {

	public static final String APP_ID = "app1";
	public static final String CLIENT_KEY = "key1";
	/**
	 * Polling step for settle and until.
	 */
	static final int STEP_MILLIS = 20;
	public static final long TIMEOUT_MILLIS = 20000;

	public final PushServer pushServer = new PushServer(APP_ID, CLIENT_KEY);
	public final UserCenterServer ucServer = new UserCenterServer(APP_ID, CLIENT_KEY);
	public final List<String> urls = new ArrayList<String>();
	public final List<Notification> notifications = new ArrayList<Notification>();
	public String pnsHost;
	public String ucHost;
	public ActivityController<MainActivity> controller;
	public WebView webView;
	public CordovaPlugin plugin;
	public GfPushPnsService service;
	private String lastUrl;
	private boolean paused;
	private int startId;

	/**
	 * Starts both stand-ins, on the ports that the settings uc.port and pns.port name (free ones
	 * without them), then the app through its launcher activity.
	 */
	public AppHost start() throws Exception {
		// Integer.getInteger reads a system property, and 0 picks a free port.
		ucHost = ucServer.start(Integer.getInteger("uc.port", 0));
		pnsHost = pushServer.start(Integer.getInteger("pns.port", 0));
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		webView = controller.get().findViewById(100);
		plugin = ((CordovaWebViewEngine.EngineView) webView).getCordovaWebView()
				.getPluginManager().getPlugin("GfPushPlugin");
		// the web view has loaded the start page
		String startPage = shadowOf(webView).getLastLoadedUrl();
		// The page callbacks are invoked here, so the plugin sees a finished start page.
		shadowOf(webView).getWebViewClient().onPageStarted(webView, startPage, null);
		shadowOf(webView).getWebViewClient().onPageFinished(webView, startPage);
		// Starting from the start page means only later loads are noted.
		lastUrl = startPage;
		return this;
	}

	public void stop() throws Exception {
		pushServer.stop();
		ucServer.stop();
	}

	/** The init arguments that point the app at the stand-ins. */
	public JSONArray initArgs() {
		// Argument order is appId, clientKey, ucHost, pnsHost, then a flag. Fewer than four is
		// rejected.
		return new JSONArray().put(APP_ID).put(CLIENT_KEY).put(ucHost).put(pnsHost).put(true);
	}

	/** init with the stand-ins, until the regId has reached the user-center server; gives the regId. */
	public String init() throws Exception {
		String result = exec("init", initArgs());
		if (!result.equals("success ok")) {
			throw new AssertionError(result);
		}
		// The first answered call is the regDev, so the regId is known once it appears.
		until(TIMEOUT_MILLIS, () -> !ucServer.answered().isEmpty());
		return GfUcService.getRegId();
	}

	/** The web page's cordova.exec: gives "success <message>" or "error <message>". */
	public String exec(String action, JSONArray args) throws Exception {
		final List<String> results = new ArrayList<String>();
		CallbackContext callback = new CallbackContext(action, null) {
			@Override
			public void sendPluginResult(PluginResult result) {
				// getStatus gives an int, hence the comparison with the ordinal.
				results.add((result.getStatus() == PluginResult.Status.OK.ordinal() ? "success " : "error ")
						+ result.getStrMessage());
			}
		};
		boolean handled = plugin.execute(action, args, callback);
		// execute may load a URL before returning, so it is noted here.
		noteUrl();
		if (!handled) {
			return "error invalid action";
		}
		// Only the first result counts. "no result" means the callback has not been called yet.
		return results.isEmpty() ? "no result" : results.get(0);
	}

	public void pause() {
		controller.pause();
		paused = true;
	}

	public void resume() {
		controller.resume();
		paused = false;
	}

	/** The user taps the newest notification. */
	public void tap() {
		tap(notifications.get(notifications.size() - 1));
	}

	/** The user taps the notification: its intent comes back to the activity. */
	public void tap(Notification notification) {
		// The notification's saved intent goes to the activity as a new intent. A paused activity
		// is resumed, as on returning to the foreground.
		controller.newIntent(shadowOf(notification.contentIntent).getSavedIntent());
		if (paused) {
			resume();
		}
	}

	/** Runs what the app has started until nothing more happens for quietMillis. */
	public void settle(long quietMillis) throws InterruptedException {
		for (long quiet = 0; quiet < quietMillis; quiet += STEP_MILLIS) {
			if (step()) {
				// Any work restarts the quiet count: -STEP_MILLIS becomes 0 after the loop's
				// increment. With 300 ms, that takes 15 idle steps in a row.
				quiet = -STEP_MILLIS;
			} else {
				Thread.sleep(STEP_MILLIS);
			}
		}
	}

	/** Runs what the app has started until the condition holds; fails after timeoutMillis. */
	public void until(long timeoutMillis, Callable<Boolean> condition) throws Exception {
		// waited grows by STEP_MILLIS each round, whether the round slept or ran work.
		for (long waited = 0; !condition.call(); waited += STEP_MILLIS) {
			if (waited > timeoutMillis) {
				throw new AssertionError("timed out; urls " + urls + ", uc " + ucServer.answered());
			}
			if (!step()) {
				Thread.sleep(STEP_MILLIS);
			}
		}
	}

	/**
	 * One round: runs started services, main-looper tasks and new notifications, and is true if
	 * any of these did something.
	 */
	private boolean step() {
		boolean busy = false;
		Intent intent;
		while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
			if (service == null) {
				// One service instance serves every intent, with startId counting up as the system
				// does.
				service = Robolectric.buildService(GfPushPnsService.class).create().get();
			}
			service.onStartCommand(intent, 0, ++startId);
			busy = true;
		}
		ShadowLooper looper = shadowOf(Looper.getMainLooper());
		while (!looper.isIdle()) {
			looper.runOneTask();
			// Noted after each task, since the shadow keeps only the last loaded URL.
			noteUrl();
			busy = true;
		}
		NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.NOTIFICATION_SERVICE);
		for (Notification notification : shadowOf(manager).getAllNotifications()) {
			// Notifications already seen are skipped, so only new ones count as work.
			if (!notifications.contains(notification)) {
				notifications.add(notification);
				busy = true;
			}
		}
		return busy;
	}

	private void noteUrl() {
		String url = shadowOf(webView).getLastLoadedUrl();
		// each load is a new string, so a URL loaded again is noted again
		if (url != lastUrl && url.startsWith("javascript:")) {
			urls.add(url);
		}
		lastUrl = url;
	}
}
