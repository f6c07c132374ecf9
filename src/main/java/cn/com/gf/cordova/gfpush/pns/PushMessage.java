/*
 * Parses a push event object into its event name and an array of per-regId info entries; a missing
 * event or info key gives null.
 */
package cn.com.gf.cordova.gfpush.pns;

import cn.com.gf.cordova.gfpush.common.PluginLog;

import org.json.JSONArray;
import org.json.JSONObject;

class PushMessage {
	public String event;
	public PushMessageInfo[] info;
	
	public static PushMessage parse(JSONObject root){
		PushMessage m = null;
		
		if(root==null)
			return null;
		
		try{
			m = new PushMessage();
			
			m.event = root.getString("event");
			JSONArray arr =  root.getJSONArray("info");
			// An empty info array leaves info null, and onMessage then skips the event.
			if(arr !=null && arr.length()>0){
				m.info = new PushMessageInfo[arr.length()];
				for(int i=0;i<m.info.length;i++){
					// An entry that fails to parse is stored as a null element.
					m.info[i] = PushMessageInfo.parse(arr.getJSONObject(i));
				}
			}
			
		}catch(Exception ex){
			m = null;
			PluginLog.e(PnsService.TAG, "parse json error,"+ex.getMessage());
		}
		
		
		return m;
	}
}
