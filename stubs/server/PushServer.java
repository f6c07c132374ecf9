package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in for the push server. POST /register (appKey, deviceFingerPrint, clientKey) issues a
 * regId for a device of the app it knows (the same device gets the same regId again) and names
 * its WebSocket gateway. The gateway takes {"event":"addRegId",...} for a regId it issued and
 * answers {"event":"success","seq":0}, else closes; push(regId, data) sends a push event and
 * keeps each message until a pushAck from that device names it, sending what is still unacked
 * when the device adds its regId again.
 */
public class PushServer {

	private final String appKey;
	private final String clientKey;
	private final Map<String, String> regIds = new HashMap<String, String>();
	private final Map<String, Map<String, JSONObject>> unacked = new HashMap<String, Map<String, JSONObject>>();
	private final Map<WebSocket, String> devices = new HashMap<WebSocket, String>();
	private HttpServer http;
	private Gateway gateway;
	private int seq = 1;
	private int nextId = 1;
	/** The host that the register reply names for the gateway. */
	public volatile String gatewayHost = "127.0.0.1";

	public PushServer(String appKey, String clientKey) {
		this.appKey = appKey;
		this.clientKey = clientKey;
	}

	/**
	 * Starts the register endpoint on port (0: a free one) of 127.0.0.1 and the gateway on a free
	 * port; gives the host:port of the register endpoint, to hand to init.
	 */
	public String start(int port) throws Exception {
		gateway = new Gateway();
		gateway.start();
		gateway.started.await();
		http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		http.createContext("/register", new HttpHandler() {
			public void handle(HttpExchange exchange) throws IOException {
				Map<String, String> form = Forms.read(exchange);
				String device = form.get("deviceFingerPrint");
				if (!appKey.equals(form.get("appKey")) || !clientKey.equals(form.get("clientKey"))
						|| device == null || device.isEmpty()) {
					Forms.reply(exchange, 403, "{\"error\":\"unknown app or device\"}");
					return;
				}
				try {
					JSONObject reply = new JSONObject();
					reply.put("regId", regIdFor(device));
					reply.put("appKey", appKey);
					reply.put("deviceFingerPrint", device);
					reply.put("host", gatewayHost);
					reply.put("port", gateway.getPort());
					Forms.reply(exchange, 200, reply.toString());
				} catch (Exception e) {
					Forms.reply(exchange, 500, "{}");
				}
			}
		});
		http.start();
		return "127.0.0.1:" + http.getAddress().getPort();
	}

	public void stop() throws InterruptedException {
		http.stop(0);
		gateway.stop();
	}

	/** Closes every open connection of the gateway, as a restart of the server would. */
	public void dropConnections() {
		for (WebSocket conn : gateway.getConnections()) {
			conn.close();
		}
	}

	/** Pushes data to the device of regId, now if it is connected; gives the message id. */
	public synchronized String push(String regId, JSONObject data) throws Exception {
		JSONObject message = new JSONObject();
		message.put("id", "msg" + nextId++);
		message.put("pushedAt", System.currentTimeMillis());
		message.put("content", new JSONObject().put("data", data));
		Map<String, JSONObject> pending = unacked.get(regId);
		if (pending == null) {
			pending = new LinkedHashMap<String, JSONObject>();
			unacked.put(regId, pending);
		}
		pending.put(message.getString("id"), message);
		for (Map.Entry<WebSocket, String> device : devices.entrySet()) {
			if (regId.equals(device.getValue())) {
				send(device.getKey(), regId, new JSONArray().put(message));
			}
		}
		return message.getString("id");
	}

	/** The ids of the messages for regId that its device has not acked. */
	public synchronized List<String> unacked(String regId) {
		Map<String, JSONObject> pending = unacked.get(regId);
		return pending == null ? new ArrayList<String>() : new ArrayList<String>(pending.keySet());
	}

	private synchronized String regIdFor(String device) {
		String regId = regIds.get(device);
		if (regId == null) {
			regId = "reg" + (regIds.size() + 1);
			regIds.put(device, regId);
		}
		return regId;
	}

	private void send(WebSocket conn, String regId, JSONArray messages) throws Exception {
		JSONObject info = new JSONObject().put("regId", regId).put("messages", messages);
		JSONObject push = new JSONObject().put("event", "push").put("seq", seq++)
				.put("info", new JSONArray().put(info));
		conn.send(push.toString());
	}

	private synchronized void received(WebSocket conn, JSONObject event) throws Exception {
		String name = event.optString("event");
		if (name.equals("addRegId")) {
			JSONArray ids = event.optJSONArray("regIds");
			String regId = ids == null || ids.length() != 1 ? null : ids.optString(0);
			if (regId == null || !regIds.containsValue(regId)) {
				conn.close();
				return;
			}
			devices.put(conn, regId);
			conn.send(new JSONObject().put("event", "success").put("seq", event.optInt("seq")).toString());
			Map<String, JSONObject> pending = unacked.get(regId);
			if (pending != null && !pending.isEmpty()) {
				send(conn, regId, new JSONArray(new ArrayList<JSONObject>(pending.values())));
			}
		} else if (name.equals("pushAck")) {
			JSONArray info = event.getJSONArray("info");
			for (int i = 0; i < info.length(); i++) {
				String regId = info.getJSONObject(i).getString("regId");
				Map<String, JSONObject> pending = unacked.get(regId);
				JSONArray acked = info.getJSONObject(i).getJSONArray("messageIds");
				if (pending != null && regId.equals(devices.get(conn))) {
					for (int j = 0; j < acked.length(); j++) {
						pending.remove(acked.getString(j));
					}
				}
			}
		}
	}

	private class Gateway extends WebSocketServer {
		final CountDownLatch started = new CountDownLatch(1);

		Gateway() {
			super(new InetSocketAddress("127.0.0.1", 0));
			setReuseAddr(true);
		}

		@Override
		public void onStart() {
			started.countDown();
		}

		@Override
		public void onOpen(WebSocket conn, ClientHandshake handshake) {
		}

		@Override
		public void onClose(WebSocket conn, int code, String reason, boolean remote) {
			synchronized (PushServer.this) {
				devices.remove(conn);
			}
		}

		@Override
		public void onMessage(WebSocket conn, String message) {
			try {
				received(conn, new JSONObject(message));
			} catch (Exception e) {
				conn.close(1003, "bad event");
			}
		}

		@Override
		public void onError(WebSocket conn, Exception ex) {
			ex.printStackTrace();
		}
	}
}
