/*
 * Callbacks for pushed messages and a registration id, implemented by GfPushPnsService and
 * registered on PnsService.
 */
package cn.com.gf.cordova.gfpush.pns;

public interface OnPnsListener {
	public void onMessage(PnsMessage msg);
	public void onRegId(String regId);
}
