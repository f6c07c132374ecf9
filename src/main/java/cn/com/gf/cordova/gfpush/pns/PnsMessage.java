/*
 * Serializable value for one delivered push: its id, the server's pushed-at time and a
 * string-to-string content map, filled by PnsClient.onMessage and passed to the listener.
 */
package cn.com.gf.cordova.gfpush.pns;

import java.io.Serializable;
import java.util.Map;

public class PnsMessage implements Serializable {

	
	/**
	 * 消息id
	 */
	public String id;
	/**
	 * 消息下推时间
	 */
	public long pushedAt;
	/**
	 * 消息正文
	 */
	public Map<String,String> data;

	@Override
	public String toString() {
		return "PnsMessage [id=" + id + ", pushedAt=" + pushedAt
				+ ", data=" + data + "]";
	}

}
