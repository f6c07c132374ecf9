/*
 * Parses one pushed message with a required id and content object and an optional pushedAt.
 */
package cn.com.gf.cordova.gfpush.pns;

import cn.com.gf.cordova.gfpush.common.PluginLog;

import org.json.JSONObject;

class PushMessageMsg {
	public String id;
	public long pushedAt;
	public PushMessageMsgContent content;
	
	public static PushMessageMsg parse(JSONObject root){
		PushMessageMsg msg = null;
		
		if(root==null) return null;
		
		try{
			
			msg = new PushMessageMsg();
			msg.id = root.getString("id");
			// optLong gives 0 when pushedAt is absent or not numeric.
			msg.pushedAt = root.optLong("pushedAt");
			
			JSONObject obj = root.getJSONObject("content");
			// A missing content key throws before this line, which makes the whole message null.
			msg.content = PushMessageMsgContent.parse(obj);
			
		}catch(Exception ex){
			msg = null;
			PluginLog.e(PnsService.TAG, "parse json error,"+ex.getMessage());
		}
		return msg;
	}
}
