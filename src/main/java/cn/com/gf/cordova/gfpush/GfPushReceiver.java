/*
 * Routes the plugin's internal broadcasts by action. Notify intents go to the page when it is in
 * front and otherwise become system notifications. regId intents are forwarded or held until
 * resume. Pause and resume intents flip a front flag. Any other action triggers a push-service
 * connection check. All state is static, because Android may create a new receiver object for each
 * broadcast, and the front flag, held regId and notification counters must outlast it.
 */
package cn.com.gf.cordova.gfpush;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;

import cn.com.gf.cordova.gfpush.common.PluginLog;
import cn.com.gf.cordova.gfpush.pns.GfPushPnsService;
import cn.com.gf.cordova.gfpush.pns.PnsMessage;

public class GfPushReceiver extends BroadcastReceiver {
	public static final String INTENT_ACTION_ACTIVITY_PAUSE = "cn.com.gf.cordova.gfpush.activity.pause";
	public static final String INTENT_ACTION_ACTIVITY_RESUME = "cn.com.gf.cordova.gfpush.activity.resume";
	public static final String INTENT_ACTION_NOTIFY = "cn.com.gf.cordova.gfpush.notify";
	public static final String INTENT_ACTION_NOTIFY_CLICK ="cn.com.gf.cordova.gfpush.notify.click";
	public static final String INTENT_ACTION_REGID = "cn.com.gf.cordova.gfpush.regId";
	public static final String EXTRA_REGID = "regId";
	public static final String EXTRA_PNS_MESSAGE = "pns_message";
	public static final String EXTRA_IS_FRONT_MSG = "is_front";
	static final String TAG = "GfPushReceiver";
	public static final String[] ACTIONS = {"abc"};
	@Override
	public void onReceive(Context context, Intent intent) {
		PluginLog.d(TAG,"receive notify,"+intent.getAction());
		String action = intent.getAction();
		if(INTENT_ACTION_NOTIFY.equals(action)){
			receiveNotify(context,intent);
		}else if(INTENT_ACTION_REGID.equals(action)){
			receiveRegId(context,intent);
		}else if(INTENT_ACTION_ACTIVITY_PAUSE.equals(action)){
			setPause();
		}else if(INTENT_ACTION_ACTIVITY_RESUME.equals(action)){
			setResume();
			NotificationManager notifMgr = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
			// Once the page is in front it receives messages directly, so all of this app's
			// notifications are cleared.
			notifMgr.cancelAll(); 
		}else{
			// Any other action, including a null one, only asks the push service to check its
			// connection.
			checkConn(context,intent);
		}
	}
	public void checkConn(Context context,Intent intent){
		GfPushPnsService.sendCheckAction(context);
	}
	public void receiveRegId(Context context,Intent intent){
		String regId = intent.getStringExtra(EXTRA_REGID);
		if(regId != null){
			// In front, the regId goes straight to the page. Otherwise it is held with
			// mIsSendRegId false, and setResume delivers it later.
			if(mIsFront){
				GfPushPlugin.receiveRegId(regId);
				mIsSendRegId = true;
			}else{
				mRegId = regId;
				mIsSendRegId = false;
			}
		}
	}
	public void receiveNotify(Context context,Intent intent){
		PnsMessage msg = null;
		try {
			msg = (PnsMessage)intent.getSerializableExtra(EXTRA_PNS_MESSAGE);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		if(msg == null) return;
		// Defaults to true. In the shown code only the plugin's onResume re-broadcast sets it to
		// false.
		boolean isFrontMsg = intent.getBooleanExtra(EXTRA_IS_FRONT_MSG, true);
		if(mIsFront){
			GfPushPlugin.receiveNotification(msg,isFrontMsg);
		}else{
			NotificationManager notifMgr = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
			String content = msg.data.get("content");
			// A message with no content text produces no notification.
			if( content != null && content.length() > 0 ){
				NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
				builder.setSmallIcon(context.getApplicationInfo().icon);
				
				// The title is the app's label resource, and the icon is the app icon.
				builder.setContentTitle(context.getString(context.getApplicationInfo().labelRes));
				builder.setWhen(msg.pushedAt)
					.setContentText(content)
					.setAutoCancel(true);
				builder.setVisibility(Notification.VISIBILITY_PUBLIC);
				builder.setPriority(Notification.PRIORITY_MAX);
				builder.setDefaults(Notification.DEFAULT_ALL);
				Activity activity = GfPushPlugin.getActivity();
				if(activity != null){
					// Tapping reopens the plugin's activity class with the message attached.
					// CLEAR_TOP with SINGLE_TOP lets a running instance receive it in onNewIntent.
					Intent click = new Intent(context , activity.getClass());
					click.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP );
					click.putExtra(EXTRA_PNS_MESSAGE, msg);
					// Using mNotifyId as the request code gives each notification its own
					// PendingIntent, so FLAG_UPDATE_CURRENT does not overwrite an earlier
					// notification's message.
					PendingIntent pendingIntent = PendingIntent.getActivity( context, mNotifyId, click, PendingIntent.FLAG_UPDATE_CURRENT);
					builder.setContentIntent(pendingIntent);
				}
				Notification notification = builder.build();
				// Example: posting id 5 raises mNotifyId to 6. Then 6 - 0 > 5, so id 0 is
				// cancelled and mLastNotifyId becomes 1.
				notifMgr.notify(mNotifyId++, notification);
				// keep at most 5 notifications, dropping the oldest
				if(mNotifyId - mLastNotifyId > 5)
					notifMgr.cancel(mLastNotifyId++);
			}
		}
	}
	/**
	 * Ids in the range [mLastNotifyId, mNotifyId) are the notifications that may still be showing.
	 */
	static int mNotifyId = 0, mLastNotifyId = 0;
	/**
	 * Starts false, so messages that arrive before the first resume broadcast become
	 * notifications.
	 */
	private static boolean mIsFront = false;
	static String mRegId = null;
	static boolean mIsSendRegId = false;
	public void setPause(){
		mIsFront = false;
	}
	public void setResume(){
		mIsFront = true;
		// A held regId is handed to the plugin at most once.
		if(!mIsSendRegId && mRegId != null){
			GfPushPlugin.receiveRegId(mRegId);
			mIsSendRegId = true;
		}
	}
}
