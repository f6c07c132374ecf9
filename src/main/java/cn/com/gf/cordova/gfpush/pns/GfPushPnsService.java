/*
 * Android service that keeps one background GfPushThread running the shared PnsService and relays
 * its callbacks as broadcasts limited to this package. A start intent carries the host, app id and
 * client key; it configures and starts a thread if none is alive, and saves the values through
 * PnsConfig. A check intent, or a null intent, reloads the saved config to start a thread when
 * none is alive, and otherwise calls checkOk on the running service. The device id comes from the
 * IMEI, falling back to the Wi-Fi MAC address, and without an id neither action runs.
 */
package cn.com.gf.cordova.gfpush.pns;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.IBinder;
import android.telephony.TelephonyManager;

import cn.com.gf.cordova.gfpush.common.PluginLog;

public class GfPushPnsService extends Service implements OnPnsListener {

	public static final String ACTION_START = "start";
	public static final String ACTION_CHECK = "check";
	public static final String TAG = "GfPushPnsService";
	
    /**
     * One PnsService, created in onCreate and shared by every thread this service starts;
     * onDestroy stops it.
     */
    PnsService mPnsService;
    /**
     * Created in onCreate but not started, so the first isAlive check is false and lets a start or
     * check proceed.
     */
    GfPushThread mThread = null ;
    
	
    @Override
    public void onCreate() {
        super.onCreate();
        PluginLog.d(TAG,"onCreate() executed");
        
        // A Thread can be started only once, so each start below makes a new one.
        mPnsService =new PnsService(getApplicationContext());
        mPnsService.setOnPnsListener(this);
        
        mThread = new GfPushThread(mPnsService);
        
    }

 
    
    
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
    	// Android restarts a killed sticky service with a null intent: that takes the check path.
    	String action = intent == null ? ACTION_CHECK : intent.getAction() ;
    	PluginLog.d(TAG,"onStartCommand() begin,action=" + action);
    	
    	// The device id is fetched again on every command; if it is null, the command is only
    	// logged.
    	String devId = getDevId();
    	if (devId == null) {
    		PluginLog.e(TAG, "can not get deviceId");
    	} else {
    	
    	    if (ACTION_START.equals(action)) {
    	    	PluginLog.d(TAG, "start");
    	    	
    	    	// The intent cannot be null here, because a null intent was mapped to
    	    	// ACTION_CHECK.
    	    	String pnsHost = intent.getStringExtra("pnsHost") ;
	    		String appId = intent.getStringExtra("appId") ;
	    		String clientKey = intent.getStringExtra("clientKey") ;
	    		// A false flag leaves logging as it was, so once debug is on, a later start does
	    		// not turn it off.
	    		boolean debug  = intent.getBooleanExtra("debug", false);
	    		if (debug ) {
	    			PluginLog.setDebugOn();
	    		} 
	    		
	    		// All three values must be non-blank after trimming, so "  " is rejected;
	    		// otherwise the start is ignored and nothing is saved.
	    		if (isNotEmpty(pnsHost) && isNotEmpty(appId) && isNotEmpty(clientKey ) ) {
		    		 // Options are applied only when no thread runs; later starts with new
		    		 // values just overwrite the saved config.
		    		 if (!mThread.isAlive()) {
		    			 
		    			 mPnsService.setOpts(appId, clientKey, devId,pnsHost);
		    			 mThread = new GfPushThread(mPnsService);
		    			 mThread.start();
		    		 }
		    		// save appId,clientKey,pnsHost to Shared Preferences
		    	        
		    		PnsConfig config = new PnsConfig() ;
		    		config.appId = appId ;
		    		config.pnsHost = pnsHost;
		    		config.clientKey = clientKey;
		    		config.saveToSharedPreferences(getApplicationContext());
    	    	 } 
	    		 
    	    } else if (ACTION_CHECK.equals(action)) {
    	    	PluginLog.d(TAG, "check");
    	    	// Once the thread has finished, isAlive is false again, and a new thread starts.
    	    	if (!mThread.isAlive()) {
    	    		PnsConfig config = PnsConfig.loadFromSharedPreferences(getApplicationContext());
    	    		// A null config, meaning nothing was saved yet, leaves the service without a
    	    		// running thread.
    	    		if (config != null) {
	    	    		mPnsService.setOpts(config.appId, config.clientKey, devId,config.pnsHost);
		   			 	mThread = new GfPushThread(mPnsService);
		   			 	mThread.start();
    	    		}
    	    	} else {
    	    		// While a thread is alive, a check only calls checkOk on the running service
    	    		// and does not start another thread.
    	    		mPnsService.checkOk();
    	    	}
    	    }
    	    
    	    PluginLog.d(TAG,"onStartCommand() end");
    	}
        
        return super.onStartCommand(intent, flags, startId);
    }

   
    @Override
    public void onDestroy() {
       // Signals the shared PnsService to stop; the thread is not joined here.
       mPnsService.setStop();
       super.onDestroy();
       PluginLog.d(TAG,"onDestroy() executed");
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported, so clients talk to this service only through intents and
        // broadcasts.
        return null;
    }


    /**
     * Tries the IMEI first and the MAC address only when it is null; both can be null, and then
     * the result is null.
     */
    private String getDevId() {
    
    	String  dev = getImei();
    	if (dev == null) {
    		dev = getMacAddress() ;
    	}
		return dev;
	}

	private String getMacAddress() {
		WifiManager wifiManager = (WifiManager) getApplicationContext()
				.getSystemService(Context.WIFI_SERVICE);
		WifiInfo wifiInfo = wifiManager.getConnectionInfo();

		return wifiInfo.getMacAddress();
	}

	private String getImei() {
		TelephonyManager manager = (TelephonyManager) getApplicationContext()
				.getSystemService(Context.TELEPHONY_SERVICE);
		return manager.getDeviceId();
	}

    private boolean isNotEmpty(String str) {
    	return str != null && str.trim().length() > 0 ;
    }

	
    
	@Override
	public void onMessage(PnsMessage msg) {
		PluginLog.d(TAG,"on Message:" + msg.toString());
		// setPackage limits delivery to receivers in this app.
		Intent intent = new Intent("cn.com.gf.cordova.gfpush.notify");
		intent.setPackage(getPackageName());
		intent.putExtra("pns_message", msg);
		sendBroadcast(intent);
	}

	@Override
	public void onRegId(String regId) {
		PluginLog.d(TAG,"on RegId");
		Intent intent = new Intent("cn.com.gf.cordova.gfpush.regId");
		intent.setPackage(getPackageName());
		intent.putExtra("regId", regId);
		sendBroadcast(intent);
	}
	
	/**
	 * Uses the same extra keys that onStartCommand reads back, so the two must change together.
	 */
	public static void sendStartAction(Context context,String appId,String clientKey,String pnsHost,boolean debug) {
		 Intent intent = new Intent(context,GfPushPnsService.class) ;
		 intent.setAction(ACTION_START);
		 intent.putExtra("pnsHost", pnsHost) ;
		 intent.putExtra("appId", appId);
		 intent.putExtra("clientKey", clientKey);
		 intent.putExtra("debug", debug);
		 context.startService(intent);
	}
	
	/**
	 * Carries no extras; the service falls back on the saved PnsConfig.
	 */
	public static void sendCheckAction(Context context) {
		Intent in = new Intent(context,GfPushPnsService.class);
		in.setAction(ACTION_CHECK); 
		context.startService(in);
	}
}
