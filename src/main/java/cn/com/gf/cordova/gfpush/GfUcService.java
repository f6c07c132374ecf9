/*
 * Keeps the push account state in statics and reports device events to the UC server as HTTP POSTs
 * of form fields, logging the results without returning them. initWithOption must come first, and
 * each request checks gfpush_isInit and only logs and returns without it. regId and uid are
 * remembered across calls, so bindUser and setRegId can come in either order: whichever arrives
 * second sends the bind request. GfPushPlugin calls these methods from Cordova's thread pool, not
 * the UI thread.
 */
package cn.com.gf.cordova.gfpush;

import cn.com.gf.cordova.gfpush.common.HttpUtils;
import cn.com.gf.cordova.gfpush.common.HttpUtils.CommonResult;
import cn.com.gf.cordova.gfpush.common.PluginLog;

import java.util.HashMap;
import java.util.Map;

public class GfUcService{
	/**
	 * Sent as the "type" field on every request.
	 */
	static final String GFPUSH_TYPE = "pns";
	private static String gfpush_appId = null;
	private static String gfpush_clientKey = null;
	private static String gfpush_ucHost = null;
	private static String gfpush_regId = null;
	private static String gfpush_uid = null;
	private static boolean gfpush_isInit = false;
	public static void  initWithOption(String appId, String clientKey, String ucHost){
		gfpush_appId = appId;
		gfpush_clientKey = clientKey;
		gfpush_ucHost = ucHost;
		gfpush_isInit = true;
	}
	public static void logApiError(String api,String error){
		PluginLog.e("GfUcService", "api="+api+",error="+error);
	}
	public static void logApiError(String api,CommonResult result){
		PluginLog.e("GfUcService", "api="+api+",error"+",errcode="+result.errcode+",errmsg="+result.errmsg);
	}
	public static void logApiOk(String api,String msg){
		PluginLog.d("GfUcService", "api="+api+",ok="+msg);
	}
	/**
	 * 设备注册
	 */
	public static void setRegId(String regId){
		// Stored before the init check, so a later bindUser can still use it even if this call is
		// rejected.
		gfpush_regId = regId;
		if(!gfpush_isInit){
			logApiError("setRegId", "not call init method to init plugin");
			return;
		}
		// Example: bindUser("u1") before any regId logs "no regId" but keeps u1. setRegId("r1")
		// then sends bindDev with both, in place of regDev.
		if(gfpush_uid != null){
			bindUser(gfpush_uid);
			return;
		}
		// The host is put straight into the URL, and the scheme is always http.
		String url = String.format("http://%s/api/v1/dev/regDev",
				gfpush_ucHost);
		Map<String,String> data = new HashMap<String,String>();
		data.put("appid", gfpush_appId);
		data.put("clientkey", gfpush_clientKey);
		data.put("type", GFPUSH_TYPE);
		data.put("rid", gfpush_regId);
		// Success and failure are only logged. On success the server's errmsg text is logged as
		// the message.
		CommonResult result = HttpUtils.commonPost(url, data);
		if(result.isOk()){
			logApiOk("setRegId", result.errmsg);
		}else{
			logApiError("setRegId", result);
		}
	}
	public static void setApplicationIconBadgeNumber(int num){
	}
	public static int getApplicationIconBadgeNumber(){
		return 0;
	}
	public static String getRegId(){
		return gfpush_regId;
	}
	/**
	 * 绑定用户
	 * @param uid
	 */
	public static void bindUser(String uid){
		// The uid is stored first, so it survives a rejected call and is used once a regId
		// arrives.
		gfpush_uid = uid;
		if(gfpush_regId == null){
			logApiError("bindUser", "no regId");
			return;
		}
		if(!gfpush_isInit){
			logApiError("bindUser", "not call init method to init plugin");
			return;
		}
		String url = String.format("http://%s/api/v1/dev/bindDev",
				gfpush_ucHost);
		Map<String,String> data = new HashMap<String,String>();
		data.put("appid", gfpush_appId);
		data.put("clientkey", gfpush_clientKey);
		data.put("type", GFPUSH_TYPE);
		data.put("rid", gfpush_regId);
		data.put("uid", gfpush_uid);
		CommonResult result = HttpUtils.commonPost(url, data);
		if(result.isOk()){
			logApiOk("bindUser", result.errmsg);
		}else{
			logApiError("bindUser", result);
		}
	}
	/**
	 * 解绑
	 */
	public static void unBindUser(){
		// The uid is cleared before the checks, so a later setRegId registers the device without
		// rebinding, even if this request is never sent.
		String uid = gfpush_uid;
		gfpush_uid = null;
		if(gfpush_regId == null){
			logApiError("unBindUser", "no regId");
			return;
		}
		if(!gfpush_isInit){
			logApiError("unBindUser", "not call init method to init plugin");
			return;
		}
		String url = String.format("http://%s/api/v1/dev/unBindDev",
				gfpush_ucHost);
		Map<String,String> data = new HashMap<String,String>();
		data.put("appid", gfpush_appId);
		data.put("clientkey", gfpush_clientKey);
		data.put("type", GFPUSH_TYPE);
		data.put("rid", gfpush_regId);
		// Sends the uid captured before clearing, which is null when no user was bound.
		data.put("uid", uid);
		CommonResult result = HttpUtils.commonPost(url, data);
		if(result.isOk()){
			logApiOk("unBindUser", result.errmsg);
		}else{
			logApiError("unBindUser", result);
		}
	}
	/**
	 * 设置角标
	 * @param num
	 */
	public static void setBadge(int num){
		// Needs a regId as well as init, but not a uid, so the uid may be null in the map.
		if(gfpush_regId == null){
			logApiError("setBadge", "no regId");
			return;
		}
		if(!gfpush_isInit){
			logApiError("setBadge", "not call init method to init plugin");
			return;
		}
		String url = String.format("http://%s/api/v1/dev/resetBadge",
				gfpush_ucHost);
		Map<String,String> data = new HashMap<String,String>();
		data.put("appid", gfpush_appId);
		data.put("clientkey", gfpush_clientKey);
		data.put("type", GFPUSH_TYPE);
		data.put("rid", gfpush_regId);
		data.put("uid", gfpush_uid);
		// The badge is sent as a decimal string, for example 3 becomes "3".
		data.put("badge", String.valueOf(num));
		CommonResult result = HttpUtils.commonPost(url, data);
		if(result.isOk()){
			logApiOk("setBadge", result.errmsg);
		}else{
			logApiError("setBadge", result);
		}
	}
	/**
	 * 读取消息
	 */
	public static void readMsg(String mid){
		// Unlike bindUser, no regId check is made, so rid and uid may be null in the map.
		if(mid == null) return;
		if(!gfpush_isInit){
			logApiError("readMsg", "not call init method to init plugin");
			return;
		}
		String url = String.format("http://%s/api/v1/dev/read",
				gfpush_ucHost);
		Map<String,String> data = new HashMap<String,String>();
		data.put("appid", gfpush_appId);
		data.put("clientkey", gfpush_clientKey);
		data.put("type", GFPUSH_TYPE);
		data.put("rid", gfpush_regId);
		data.put("uid", gfpush_uid);
		data.put("mid", mid);
		CommonResult result = HttpUtils.commonPost(url, data);
		if(result.isOk()){
			logApiOk("readMsg", result.errmsg);
		}else{
			logApiError("readMsg", result);
		}
	}
	/**
	 * 点击消息
	 */
	public static void clickMsg(String mid){
		// Same checks as readMsg: a null mid or a missing init stops the call, and rid and uid may
		// be null.
		if(mid == null) return;
		if(!gfpush_isInit){
			logApiError("clickMsg", "not call init method to init plugin");
			return;
		}
		String url = String.format("http://%s/api/v1/dev/click",
				gfpush_ucHost);
		Map<String,String> data = new HashMap<String,String>();
		data.put("appid", gfpush_appId);
		data.put("clientkey", gfpush_clientKey);
		data.put("type", GFPUSH_TYPE);
		data.put("rid", gfpush_regId);
		data.put("uid", gfpush_uid);
		data.put("mid", mid);
		CommonResult result = HttpUtils.commonPost(url, data);
		if(result.isOk()){
			logApiOk("clickMsg", result.errmsg);
		}else{
			logApiError("clickMsg", result);
		}
	}
}
