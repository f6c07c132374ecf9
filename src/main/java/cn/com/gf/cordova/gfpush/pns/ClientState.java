/*
 * Lists the three connection states of a push client.
 */
package cn.com.gf.cordova.gfpush.pns;

enum ClientState {
	DISCONNECT,
	CONNECTED,
	SLEEP
}
