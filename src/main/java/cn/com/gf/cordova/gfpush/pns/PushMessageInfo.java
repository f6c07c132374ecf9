/*
 * Parses one info entry: the regId it addresses and its messages array. A missing regId or
 * messages key gives null.
 */
package cn.com.gf.cordova.gfpush.pns;

import cn.com.gf.cordova.gfpush.common.PluginLog;

import org.json.JSONArray;
import org.json.JSONObject;

class PushMessageInfo {
	public String regId;
	public PushMessageMsg[] messages;
	
	public static PushMessageInfo parse(JSONObject root){
		PushMessageInfo info = null;
		
		if(root==null) return null;
		
		try{
			
			info = new PushMessageInfo();
			info.regId = root.getString("regId");
			JSONArray arr = root.getJSONArray("messages");
			// An empty messages array leaves messages null, so nothing is delivered or
			// acknowledged for this entry.
			if(arr != null && arr.length()>0){
				info.messages = new PushMessageMsg[arr.length()];
				for(int i=0;i<info.messages.length;i++){
					info.messages[i] = PushMessageMsg.parse(arr.getJSONObject(i));
				}
			}
			
		}catch(Exception ex){
			info = null;
			PluginLog.e(PnsService.TAG, "parse json error,"+ex.getMessage());
		}
		
		return info;
	}
}
