/*
 * Turns the msg object of a push message into a flat string map taken from its data object. Only
 * entries whose values are strings are kept, and any null input or parse failure gives null
 * instead of an instance.
 */
package cn.com.gf.cordova.gfpush.pns;

import cn.com.gf.cordova.gfpush.common.PluginLog;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

/**
 * pushMessage的msg消息体
 * @remark
 *
 * {"action":"pushMessage","msg":{"alert":"test","data":{"tt":"abc"}},"type":2}
 */
class PushMessageMsgContent {

	public Map<String, String> data;

    /**
     * @remark 解析json数据
     * @param {JSONObject} json
     * @return {PushMessageMsgContent} 解析后的实例
     */
	public static PushMessageMsgContent parse(JSONObject json) {
		if (json == null) {
			return null;
		}

		try {
			JSONObject jData = json.getJSONObject("data");
			if (jData == null) {
				return null;
			}
			
			PushMessageMsgContent pm = new PushMessageMsgContent();

			//		处理数据
			pm.data = new HashMap<String, String>();
			Iterator<String> iter = jData.keys();
			
			while(iter.hasNext()) {
				String key   = iter.next();
				Object value = jData.get(key);
				// Values that are not strings are dropped, so {"tt":"abc","n":1} gives only
				// tt=abc.
				if(value instanceof String) {
					pm.data.put(key, jData.getString(key));
				}
			}
			
			return pm;
		} catch (Exception e) {
            // org.json throws when the data key is missing or is not an object, so the caller gets
            // null after this log line.
            PluginLog.e("pnsService", "parse json error,"
                    + e.getMessage());
			return null;
		}
	}
}
