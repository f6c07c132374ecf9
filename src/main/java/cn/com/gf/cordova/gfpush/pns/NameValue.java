package cn.com.gf.cordova.gfpush.pns;

/**
 * A name and its value, such as a header of the WebSocket handshake.
 */
class NameValue {
	/**
	 * Both fields are public and can be changed after construction.
	 */
	public String name;
	public String value;

	public NameValue(String name, String value) {
		this.name = name;
		this.value = value;
	}
}
