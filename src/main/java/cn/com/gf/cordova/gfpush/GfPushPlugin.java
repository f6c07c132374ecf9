/*
 * Bridges JavaScript calls to the push features: execute dispatches each action name to a handler
 * that checks its JSON arguments, queues the network work for GfUcService on Cordova's thread
 * pool, and answers "ok" at once, before that work runs. Static fields hold the plugin instance,
 * activity and Cordova interface, so the static callbacks used by GfPushReceiver can reach the
 * live WebView and post JavaScript calls on the UI thread. Pause and resume hooks broadcast the
 * page's front or back state to the receiver. A message from a tapped notification is caught in
 * onNewIntent, held, and re-broadcast as a notify intent on the next onResume. init has to run
 * first, because GfUcService only logs and drops its requests until it has been initialized.
 */
package cn.com.gf.cordova.gfpush;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;

import cn.com.gf.cordova.gfpush.common.PluginLog;
import cn.com.gf.cordova.gfpush.pns.GfPushPnsService;
import cn.com.gf.cordova.gfpush.pns.PnsMessage;

import java.util.Map;
import java.util.Set;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GfPushPlugin extends CordovaPlugin{
	public static final String TAG = "GfPushPlugin";
	/**
	 * Request code sent with the READ_PHONE_STATE permission request in execute.
	 */
	public static final int PERMISSION_REQ_CODE = 0;

	@Override
	public void initialize(CordovaInterface cordova, CordovaWebView webView) {
		super.initialize(cordova, webView);
		// Kept in statics because receiveNotification and receiveRegId are static and have no
		// plugin reference of their own.
		mCordovaActivity = cordova.getActivity();
		mCordova = cordova;
	}
	static CordovaInterface mCordova = null;
	@Override
	public boolean execute(
			String action, 
			JSONArray args, 
			CallbackContext callbackContext)
			throws JSONException {
		PluginLog.d(TAG, "execute action=" + action );
		// Checked on every action. When the permission is missing, the request is made but the
		// action still runs without waiting for the user's answer.
		if (!mCordova.hasPermission(Manifest.permission.READ_PHONE_STATE)) {
		  mCordova.requestPermission(this, PERMISSION_REQ_CODE, Manifest.permission.READ_PHONE_STATE);
		}
		// echo returns its first argument to the caller, then calls the page's message callback
		// with a fixed payload.
		if("echo".equals(action)){
			//echo param
			String msg = args.getString(0);
			//back to js
			callbackContext.success(msg);
			//call js callback
			cordova.getActivity().runOnUiThread(new Runnable() {
	            public void run() {
	            	mInstance.webView.loadUrl("javascript:window.plugins.gfPushPlugin.receiveMessageCallback({'mid':'aa'})");
	            }
	        });
		} else if("init".equals(action)){
			init(args, callbackContext);
		}else if("bind".equals(action)){
			bindUser(args, callbackContext);
		}else if("unbind".equals(action)){
			unBindUser(args, callbackContext);
		}else if("clickMsg".equals(action)){
			clickMsg(args, callbackContext);
		}else if("setDebugOn".equals(action)){
			setDebugOn(args, callbackContext);
		}else if("setDebugOff".equals(action)){
			setDebugOff(args, callbackContext);
		}else if("isPushOn".equals(action)){
			isPushOn(args, callbackContext);
		}else
			return false;
		return true;
	}
	private void init(JSONArray args, final CallbackContext callbackContext)
			throws JSONException {
		PluginLog.i(TAG, "init");
		// Four positional strings are required: appId, clientKey, UC host and PNS host. A fifth
		// boolean is optional, so ["id","key","h1","h2"] runs with debug false.
		if(args.length() < 4){
			callbackContext.error("init method arguments.length<4");
			return;
		}
		final String appId = args.getString(0);
		final String clientKey = args.getString(1);
		final String ucHost = args.getString(2);
		final String pnsHost = args.getString(3);
		final boolean   debug = args.optBoolean(4, false);
		if(debug){
			PluginLog.setDebugOn();
		}
		// Non-null only after init, so onResume asks the push service to check its connection only
		// once init has been called.
		mPnsHost = pnsHost;
		// Both steps share one background task, so GfUcService is already configured when the push
		// service is told to start.
		mCordova.getThreadPool().execute(new Runnable() {
            @Override
            public void run() {
                GfUcService.initWithOption(appId, clientKey, ucHost);
                GfPushPnsService.sendStartAction(mCordovaActivity, appId, clientKey, pnsHost, debug);
            }
        });
		// Sent as soon as the task is queued, so "ok" does not mean the service started or the
		// server replied.
		callbackContext.success("ok");
	}
	private void bindUser(JSONArray args, final CallbackContext callbackContext)
			throws JSONException {
		if(args.length() < 1){
			callbackContext.error("init method arguments.length<1");
			return;
		}
		final String uid = args.getString(0);
		// A blank or whitespace-only uid is rejected before any work is queued.
		if(uid == null || uid.trim().length() == 0){
			callbackContext.error("bind method uid is empty");
			return;
		}
		mCordova.getThreadPool().execute(new Runnable() {
            @Override
            public void run() {
                GfUcService.bindUser(uid);
            }
        });
		callbackContext.success("ok");
	}
	/**
	 * Reads no arguments. The uid that gets unbound is the one GfUcService last stored.
	 */
	private void unBindUser(JSONArray args, final CallbackContext callbackContext)
			throws JSONException {
		mCordova.getThreadPool().execute(new Runnable() {
            @Override
            public void run() {
                GfUcService.unBindUser();
            }
        });
		callbackContext.success("ok");
	}
	private void clickMsg(JSONArray args, final CallbackContext callbackContext)
			throws JSONException {
		if(args.length() < 1){
			callbackContext.error("init method arguments.length<1");
			return;
		}
		final String mid = args.getString(0);
		if(mid == null)
			return;
		mCordova.getThreadPool().execute(new Runnable() {
            @Override
            public void run() {
                GfUcService.clickMsg(mid);
            }
        });
		callbackContext.success("ok");
	}
	private void setDebugOn(JSONArray args, final CallbackContext callbackContext)
			throws JSONException {
		PluginLog.setDebugOn();
		callbackContext.success("ok");
	}
	private void setDebugOff(JSONArray args, final CallbackContext callbackContext)
			throws JSONException {
		PluginLog.setDebugOff();
		callbackContext.success("ok");
	}
	private void isPushOn(JSONArray args, final CallbackContext callbackContext)
			throws JSONException {
		callbackContext.success("true");
	}
	
	/**
	 * Set by the constructor, so the most recently built plugin wins. The static callbacks treat
	 * null as "no page to deliver to" and drop the event.
	 */
	static GfPushPlugin mInstance;
	public GfPushPlugin() {
		super();
		mInstance = this;
	}
	public static Activity getActivity(){
		return mCordovaActivity;
	}
	static Activity mCordovaActivity;
	/**
	 * Copies the message's string map into a JSON object, calls the page's receiveMessageCallback
	 * with it and the isFront flag on the UI thread, then reports the mid as read in the
	 * background. A message whose data is null is ignored.
	 */
	public static void receiveNotification(PnsMessage msg, boolean isFront) {
		if ( mInstance != null ) {
			final Map<String,String> data = msg.data;
			if( data != null ){
				// 解析结果转换为json字符串
				JSONObject json = new JSONObject();
				try {
					Set<String> sets = data.keySet();
					for(String key : sets){
						json.putOpt(key, data.get(key));
					}
				} catch(Exception e) {
					PluginLog.e(TAG,"json put error,"+e.getMessage());
					// If any key fails to go in, nothing is delivered and no read is reported.
					return;
				}
				// For data {mid:"m1"} with isFront true this builds
				// javascript:window.plugins.gfPushPlugin.receiveMessageCallback({"mid":"m1"},true).
				final String js = String.format("javascript:window.plugins.gfPushPlugin.receiveMessageCallback(%s,%s)", json.toString(), isFront);
				mCordovaActivity.runOnUiThread(new Runnable() {
		            public void run() {
		            	mInstance.webView.loadUrl(js);
		            }
		        });
				// A read is reported only when the message carries a "mid" entry.
				final String mid = data.get("mid");
				if(mid != null){
					mCordova.getThreadPool().execute(new Runnable() {
			            @Override
			            public void run() {
			                GfUcService.readMsg(mid);
			            }
			        });
				}
			}
		}
	}
	/**
	 * The last regId received. It is stored even when no plugin instance exists yet.
	 */
	private static String mRegId = null;
	public static void receiveRegId(final String regId) {
		mRegId = regId;
		if ( mInstance != null ) {
			// JSONObject.quote turns the id into a quoted, escaped JavaScript string literal, so
			// the id is passed as data and not as code.
			final String js = String.format("javascript:window.plugins.gfPushPlugin.receiveRegIdCallback(%s)", JSONObject.quote(regId));
			mCordovaActivity.runOnUiThread(new Runnable() {
	            public void run() {
	            	mInstance.webView.loadUrl(js);
	            }
	        });
			// The server registration is queued only inside this branch, so a regId that arrives
			// while mInstance is null is not sent to GfUcService.
			mCordova.getThreadPool().execute(new Runnable() {
	            @Override
	            public void run() {
	                GfUcService.setRegId(regId);
	            }
	        });
		}
	}
	@Override
	public void onPause(boolean multitasking) {
		PluginLog.d("GF", "onPause");
		// Tells the receiver the page is in the background, so incoming messages become system
		// notifications.
		mCordovaActivity.sendBroadcast(new Intent(GfPushReceiver.INTENT_ACTION_ACTIVITY_PAUSE));
		super.onPause(multitasking);
	}
	@Override
	public void onResume(boolean multitasking) {
		PluginLog.d("GF", "onResume");
		// The receiver marks the page as in front, hands over any held regId and clears this app's
		// notifications.
		mCordovaActivity.sendBroadcast(new Intent(GfPushReceiver.INTENT_ACTION_ACTIVITY_RESUME));
		super.onResume(multitasking);
		// A message opened from a notification is sent back through the receiver with is_front
		// false, so the page can tell it came from the background. It is then cleared so it is
		// delivered only once.
		if(mPnsMessage != null){
			Intent intent = new Intent(GfPushReceiver.INTENT_ACTION_NOTIFY);
			// setPackage keeps the broadcast inside this app.
			intent.setPackage(mCordovaActivity.getPackageName());
			intent.putExtra(GfPushReceiver.EXTRA_PNS_MESSAGE, mPnsMessage);
			intent.putExtra(GfPushReceiver.EXTRA_IS_FRONT_MSG, false);
			mCordovaActivity.sendBroadcast(intent);
			mPnsMessage = null;
		}
		if(mPnsHost != null){
			GfPushPnsService.sendCheckAction(mCordovaActivity);
		}
	}
	/**
	 * Holds the message from a tap intent from onNewIntent until the following onResume.
	 */
	PnsMessage mPnsMessage = null;
	@Override
	public void onNewIntent(Intent intent) {
		PluginLog.d(TAG,"onNewIntent");
		super.onNewIntent(intent);
		try {
			// A missing extra sets this to null. An extra of another type throws, is caught, and
			// leaves the previous value in place.
			mPnsMessage = (PnsMessage)intent.getSerializableExtra(GfPushReceiver.EXTRA_PNS_MESSAGE);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	private String mPnsHost = null;

}
