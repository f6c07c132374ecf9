/*
 * Connects the Android side to PnsClient. It holds the options given to setOpts, creates the
 * client in run and blocks there while the client loops. It answers the client's requests for
 * network state and for a registration id fetched by HTTP POST. Messages and acknowledged
 * registration ids from the client go to the optional OnPnsListener, and listener exceptions are
 * logged and swallowed. checkOk lets outside code wake a sleeping client.
 */
package cn.com.gf.cordova.gfpush.pns;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import cn.com.gf.cordova.gfpush.common.HttpUtils;
import cn.com.gf.cordova.gfpush.common.PluginLog;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class PnsService {

    static final String TAG = "pnsService";

    String mPnsHost;

    String mAppId;

    String mClientKey;

    String mDevId;

    String mRegId = null;

    PnsClient mPnsClient = null;

    OnPnsListener mOnPnsListener = null;

    Context mContext;

    public PnsService(Context context) {
        this.mContext = context;
    }

    /**
     * Does not return while the client loop runs, so it needs its own thread. setOpts should come
     * first; otherwise the register URL and form fields are built from null values.
     */
    public void run() {
        mPnsClient = new PnsClient(this);
        mPnsClient.run();
    }

    public void setOnPnsListener(OnPnsListener l) {
        mOnPnsListener = l;
    }

    public void onMessage(PnsMessage msg) {
        if (mOnPnsListener != null) {
            try {
                mOnPnsListener.onMessage(msg);
            } catch (Exception ex) {
                PluginLog.e(TAG, "OnPnsListener onMessage error," + ex.getMessage());
                ex.printStackTrace();
            }
        } else {
            PluginLog.d(TAG, "onMessage but no OnPnsListener" + msg);
        }
    }

    public void onRegId(String regId) {
        if (mOnPnsListener != null) {
            try {
                mOnPnsListener.onRegId(regId);
            } catch (Exception ex) {
                PluginLog.e(TAG, "OnPnsListener onRegId error," + ex.getMessage());
                ex.printStackTrace();
            }
        } else {
            PluginLog.d(TAG, "onRegId but no OnPnsListener" + regId);
        }
        // The id is stored after the listener has been notified.
        mRegId = regId;
    }

    public RegIdResult getRegIdFromServer() {

        String url = String.format("http://%s/register", mPnsHost);

        Map<String, String> kv = new HashMap<String, String>(4);
        kv.put("appKey", mAppId);
        kv.put("deviceFingerPrint", mDevId);
        kv.put("clientKey", mClientKey);

        RegIdResult regidResult = null;

        HttpUtils.HttpResult ret = HttpUtils.post(url, kv);
        if (!ret.isOk()) {

            PluginLog.e(TAG, "getRegIdFromServer error," + ret);

            regidResult = null;
        } else {
            regidResult = RegIdResult.parse(ret.content);
        }

        return regidResult;
    }

    public void setOpts(String appId, String clientKey, String devId, String pnsHost) {
        mAppId = appId;
        mClientKey = clientKey;
        mDevId = devId;
        mPnsHost = pnsHost;
    }

    public boolean isNetWorkOk() {
        ConnectivityManager cm = (ConnectivityManager) mContext
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo net = cm.getActiveNetworkInfo();

        // A connection still being set up also counts as available.
        return (net != null && net.isConnectedOrConnecting());
    }

    public void setStop() {

    }

    /**
     * 外部回调当前网络已OK
     */
    public void checkOk() {
        // mPnsClient is null until run has been called, so an earlier call does nothing.
        if (mPnsClient != null) {
            mPnsClient.checkConn();
        }
    }

    public static class RegIdResult {
        public String regId;
        public String appKey;
        public String deviceFingerPrint;

        public String host;
        public int port;

        @Override
        public String toString() {
            return "RegIdResult [regId=" + regId + ", appKey=" + appKey + ", deviceFingerPrint="
                    + deviceFingerPrint + ", host=" + host + ", port=" + port + "]";
        }

        /**
         * All five fields are required; a missing key or a wrong type makes the whole result null.
         */
        public static RegIdResult parse(String content) {

            RegIdResult result = null;
            try {
                JSONObject root = new JSONObject(content);
                result = new RegIdResult();
                result.regId = root.getString("regId");
                result.appKey = root.getString("appKey");
                result.deviceFingerPrint = root.getString("deviceFingerPrint");
                result.host = root.getString("host");
                result.port = root.getInt("port");
            } catch (Exception ex) {
                PluginLog.e(TAG, "parse json error," + content);
                ex.printStackTrace();
                result = null;
            }

            return result;
        }

    }
}
