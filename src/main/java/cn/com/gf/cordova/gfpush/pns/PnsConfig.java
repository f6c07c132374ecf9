/*
 * Saves the push host, app id and client key to a private SharedPreferences file named pnsConfig
 * and reads them back.
 */
package cn.com.gf.cordova.gfpush.pns;

import android.content.Context;
import android.content.SharedPreferences;

class PnsConfig {
	public String pnsHost;
	public String appId;
	public String clientKey;
	
	/**
	 * Whether the pnsHost key is present decides if a config exists; without it the result is
	 * null, and with it appId and clientKey may still read back as null.
	 */
	public static PnsConfig loadFromSharedPreferences(Context context){
		SharedPreferences sp =  context.getSharedPreferences("pnsConfig", Context.MODE_PRIVATE);
		PnsConfig conf = null;
		if(sp != null && sp.contains("pnsHost")){
			conf = new PnsConfig();
			conf.pnsHost = sp.getString("pnsHost", null);
			conf.appId = sp.getString("appId", null);
			conf.clientKey = sp.getString("clientKey", null);
		}
		return conf;
	}
	
	public void saveToSharedPreferences(Context context){
		SharedPreferences sp =  context.getSharedPreferences("pnsConfig", Context.MODE_PRIVATE);
		SharedPreferences.Editor e = sp.edit();
		e.putString("pnsHost", pnsHost);
		e.putString("appId", appId);
		e.putString("clientKey", clientKey);
		// commit writes to storage before returning.
		e.commit();
	}
}
