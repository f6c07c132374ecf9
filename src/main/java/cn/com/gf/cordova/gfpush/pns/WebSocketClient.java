/*
 * Callbacks for disconnect, text, binary, ping and pong events, plus two methods that send raw
 * bytes.
 */
package cn.com.gf.cordova.gfpush.pns;

public interface WebSocketClient {

	void onDisconnect(int code, String reason);

	void onMessage(String payload);

	void onMessage(byte[] payload);

	void onPing();

	void onPong();

	void send(byte[] data);

	void sendFrame(byte[] data);

}
