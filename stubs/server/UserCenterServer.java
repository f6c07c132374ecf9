package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

/**
 * Stand-in for the user-center server: the POST /api/v1/dev/* calls that GfUcService makes
 * (regDev, bindDev, unBindDev, resetBadge, read, click). It checks appid and clientkey, keeps
 * each device by its rid, with its bound uid, its badge and the mids read and clicked, and
 * answers {"errcode":0,"errmsg":"ok"}, or a non-zero errcode for a wrong key or a missing field.
 */
public class UserCenterServer {

	/** What the server knows of one device. */
	public static class Device {
		public String uid;
		public int badge;
		public final Set<String> read = new HashSet<String>();
		public final Set<String> clicked = new HashSet<String>();
	}

	static final String PREFIX = "/api/v1/dev/";

	private final String appId;
	private final String clientKey;
	private final Map<String, Device> devices = new HashMap<String, Device>();
	private final List<String> answered = Collections.synchronizedList(new ArrayList<String>());
	private HttpServer server;

	public UserCenterServer(String appId, String clientKey) {
		this.appId = appId;
		this.clientKey = clientKey;
	}

	/** Starts on port (0: a free one) of 127.0.0.1 and gives the host:port to hand to init. */
	public String start(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext(PREFIX, new HttpHandler() {
			public void handle(HttpExchange exchange) throws IOException {
				String api = exchange.getRequestURI().getPath().substring(PREFIX.length());
				Map<String, String> form = Forms.read(exchange);
				JSONObject reply = answer(api, form);
				if (reply == null) {
					Forms.reply(exchange, 404, "{}");
					return;
				}
				answered.add(api + " " + new JSONObject(form) + " -> " + reply);
				Forms.reply(exchange, 200, reply.toString());
			}
		});
		server.start();
		return "127.0.0.1:" + server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	/** Each request answered so far, as "api form -> reply". */
	public List<String> answered() {
		synchronized (answered) {
			return new ArrayList<String>(answered);
		}
	}

	/** The device registered under rid, or null. */
	public synchronized Device device(String rid) {
		return devices.get(rid);
	}

	private synchronized JSONObject answer(String api, Map<String, String> form) {
		String[] needed;
		if (api.equals("regDev") || api.equals("unBindDev")) {
			needed = new String[] {"type", "rid"};
		} else if (api.equals("bindDev")) {
			needed = new String[] {"type", "rid", "uid"};
		} else if (api.equals("resetBadge")) {
			needed = new String[] {"type", "rid", "badge"};
		} else if (api.equals("read") || api.equals("click")) {
			needed = new String[] {"type", "rid", "mid"};
		} else {
			return null;
		}
		if (!appId.equals(form.get("appid")) || !clientKey.equals(form.get("clientkey"))) {
			return result(1, "wrong appid or clientkey");
		}
		for (String field : needed) {
			if (form.get(field) == null || form.get(field).isEmpty()) {
				return result(2, "missing " + field);
			}
		}
		String rid = form.get("rid");
		Device device = devices.get(rid);
		if (device == null) {
			device = new Device();
			devices.put(rid, device);
		}
		if (api.equals("bindDev")) {
			device.uid = form.get("uid");
		} else if (api.equals("unBindDev")) {
			device.uid = null;
		} else if (api.equals("resetBadge")) {
			try {
				device.badge = Integer.parseInt(form.get("badge"));
			} catch (NumberFormatException e) {
				return result(3, "bad badge");
			}
		} else if (api.equals("read")) {
			device.read.add(form.get("mid"));
		} else if (api.equals("click")) {
			device.clicked.add(form.get("mid"));
		}
		return result(0, "ok");
	}

	private static JSONObject result(int errcode, String errmsg) {
		JSONObject json = new JSONObject();
		try {
			json.put("errcode", errcode);
			json.put("errmsg", errmsg);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
		return json;
	}
}
