/*
 * Holds one decoded push-protocol frame, built from a JSON object by parse.
 */
package cn.com.gf.cordova.gfpush.pns;

import cn.com.gf.cordova.gfpush.common.PluginLog;

import org.json.JSONObject;

class Message {
	public String event;
	public int seq;
	public String conn;
	public String data;

	public static final String EVENT_PUSH = "push";
	public static final String EVENT_SUCCESS = "success";
	/**
	 * A missing seq reads as 0, so it equals SEQ_REGID.
	 */
	public static final int SEQ_REGID = 0;

	/**
	 * Returns null for null input or when "event" is absent or null. seq defaults to 0, while conn
	 * and data default to "", and data is kept as a string, so a nested object comes back as its
	 * JSON text.
	 */
	public static Message parse(JSONObject json) {
		if (json == null) {
			return null;
		} else {
			try {
				Message message = new Message();
				message.event = json.getString("event");
				message.seq = json.optInt("seq");
				message.conn = json.optString("conn");
				message.data = json.optString("data");
				return message;
			} catch (Exception e) {
				PluginLog.e("pnsService","parse json error," + e.getMessage());
				e.printStackTrace();
				return null;
			}
		}
		
		

	}
}
