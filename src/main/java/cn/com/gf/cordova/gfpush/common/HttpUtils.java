/*
 * Sends form-encoded POST requests through HttpURLConnection and wraps the outcome in two result
 * types. post builds the request body from a map, reads the response or error stream into a string
 * and records the status code; if any exception is thrown, statusCode becomes HTTP_ERR and the
 * exception is kept. commonPost builds on post: a non-200 result becomes an HTTP error, and a 200
 * body is parsed as JSON whose errcode and errmsg fields decide between success and a business
 * error.
 */
package cn.com.gf.cordova.gfpush.common;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

public class HttpUtils {

	final static String TAG = HttpUtils.class.getSimpleName();
	
	/**
	 * Raw outcome of post: statusCode holds the HTTP code, or HTTP_ERR when an exception was
	 * thrown, and in that case ex holds the exception.
	 */
	public static class HttpResult {
		
		public static final int HTTP_ERR = -1;
		
		public int statusCode;
		public String content;
		public Exception ex;
		
		/**
		 * Only exactly 200 counts as ok, so another 2xx code such as 204 does not, and HTTP_ERR
		 * (-1) never does.
		 */
		public boolean isOk() {
			return statusCode == 200;
		}
		
		@Override
		public String toString() {
			StringBuilder sb = new StringBuilder();
			sb.append("{statusCode:").append(statusCode)
				.append(",content:").append(content)
				.append(",ex:").append(ex)
				.append("}");
			return sb.toString();
		}
		
	}
	
	
	/**
	 * Exceptions are caught and reported in the returned result rather than thrown, so callers
	 * check statusCode and never get null back.
	 */
	public static HttpResult post(String url,Map<String,String> data) {
		HttpResult ret = new HttpResult();
		URL toUrl;
		HttpURLConnection urlConn = null;
		try {
			toUrl = new URL(url);
			
			urlConn= (HttpURLConnection) toUrl.openConnection();
			urlConn.setRequestProperty("User-Agent",
					"Mozilla/5.0 ( compatible ) ");
			urlConn.setRequestProperty("Accept", "*/*");
			urlConn.setDoOutput(true);
			urlConn.setDoInput(true);
			urlConn.setRequestMethod("POST");
			urlConn.setUseCaches(false);
			urlConn.setInstanceFollowRedirects(true);
			urlConn.setRequestProperty("Content-Type",
					"application/x-www-form-urlencoded");
			urlConn.connect();
			DataOutputStream out = new DataOutputStream(
					urlConn.getOutputStream());
			StringBuilder postSb = new StringBuilder() ;
			// A null map sends an empty body, and an entry with a null value is skipped entirely.
			// Values are URL-encoded as UTF-8 and keys are appended as they are, in the map's
			// iteration order, so {a:"x y", b:null} gives "a=x+y".
			if (data != null) {
				Set<String> keys = data.keySet();
				for (String key : keys) {
					String value = data.get(key);
					if (value != null) {
						// The "&" goes only between pairs, and skipped null values leave no stray
						// separator.
						if (postSb.length()> 0 ) {
							postSb.append("&");
						}
						postSb.append(key).append("=")
							.append( URLEncoder.encode(value, "utf8"));
					}
				}
			}
			// writeBytes keeps only the low byte of each char, which fits the ASCII output of
			// URLEncoder.
			out.writeBytes(postSb.toString());
			out.flush();
			out.close(); // flush and close

			// The body must be written and closed before getResponseCode, which sends the request
			// and waits for the status.
			int responseCode = urlConn.getResponseCode();
			ret.statusCode = responseCode;

			InputStream inStream;
			StringBuilder contentSb = new StringBuilder();
			// Non-200 responses are read from the error stream, so an error body still ends up in
			// content.
			if (responseCode == HttpURLConnection.HTTP_OK) {
				inStream = urlConn.getInputStream();
			} else {
				inStream = urlConn.getErrorStream();
			}
			
			PluginLog.d(TAG, "post " + url + ",data=" + postSb.toString() + ",statusCode=" + responseCode);
			BufferedReader reader = new BufferedReader(new InputStreamReader(
					inStream));
			String inputLine;
			while ((inputLine = reader.readLine()) != null) {
				// Every line gets "\n", so non-empty content always ends with a newline whatever
				// line endings the server used.
				contentSb.append(inputLine).append("\n");
			}
			reader.close();
			ret.content = contentSb.toString();
			
		} catch (Exception e) {
			PluginLog.e(TAG, "post url=" + url + " error," + e.getMessage());
			e.printStackTrace();
			// HTTP_ERR replaces any status already read, so isOk is false after any failure,
			// including one while reading the body.
			ret.statusCode = HttpResult.HTTP_ERR;
			ret.ex = e;
		} finally {
			if (urlConn != null) {
				urlConn.disconnect();
			}
		}
		
		return ret;
	}

	/**
	 * Never returns null. A non-200 result gives an HTTP error with message "http not ok" and an
	 * ex that is null when the server simply answered non-200; a 200 body that fails to parse as a
	 * JSON object is also reported as an HTTP error.
	 */
	public static CommonResult commonPost(String url,Map<String,String> data) {
		CommonResult ret = new CommonResult();
		HttpResult httpResult = post(url, data);
		if (!httpResult.isOk()) {
			ret.setHttpError(httpResult.ex, "http not ok");
		} else {
			try {
				JSONObject json = new JSONObject(httpResult.content);
				ret.setHttpOk(json);
			} catch (Exception e) {
				ret.setHttpError(e, "parse json error," + e.getMessage());
			}
		}
		return ret;
	}
	
	/**
	 * errcode 0 means success and -1 a transport or parse failure; any other value came from the
	 * server and counts as a business error.
	 */
	public static class CommonResult {
		public static final int ERRCODE_OK = 0;
		public static final int ERRCODE_HTTP_ERR = -1;
		public int errcode;
		public Exception err;
		public String errmsg;
		public JSONObject data;
		
		
		public void setHttpError(Exception err,String msg) {
			this.errcode = ERRCODE_HTTP_ERR;
			this.err = err;
			// The exception message is used only when msg is null; commonPost always passes a
			// message.
			if (msg == null && err != null) {
				msg = err.getMessage();
			}
			this.errmsg = msg;
		}
		public void setHttpOk(JSONObject json) {
			this.data = json;
			// A missing errcode counts as OK and a missing errmsg becomes "", so
			// {"errcode":3,"errmsg":"x"} is business error 3, while a server errcode of -1 reads
			// as an HTTP error.
			this.errcode = json.optInt("errcode", ERRCODE_OK);
			this.errmsg = json.optString("errmsg");
		}
		
		/**
		 * errcode already defaults to 0 on a new instance; this also sets errmsg to "ok".
		 */
		public void initOk() {
			this.errcode = ERRCODE_OK;
			this.errmsg = "ok";
		}
	
		
		public boolean isOk() {
			return this.errcode == ERRCODE_OK;
		}

		public boolean isHttpError() {
			return this.errcode == ERRCODE_HTTP_ERR ;
		}
		
		/**
		 * True for any errcode other than 0 and -1.
		 */
		public boolean isBusinessError() {
			return !isOk() && !isHttpError();
		}
	}

}
