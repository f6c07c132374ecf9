/*
 * Keeps one WebSocket connection to the push gateway alive on the calling thread with a loop over
 * three states: DISCONNECT runs connect, CONNECTED runs read, and SLEEP waits and then returns to
 * DISCONNECT. connect reuses the cached registration id or asks PnsService for a new id plus the
 * gateway host and port, then opens a socket and does the HTTP upgrade handshake by hand. read
 * sends an addRegId frame and hands the stream to HybiParser, which calls back onMessage, onPing
 * and onPong until the stream ends. Failures raise counters that lengthen the backoff sleep. Two
 * timers run on other threads, check that registration was acknowledged and that traffic was seen
 * recently, and close the socket to force a reconnect.
 */
package cn.com.gf.cordova.gfpush.pns;

import android.util.Base64;

import cn.com.gf.cordova.gfpush.common.PluginLog;

import java.io.IOException;
import java.io.PrintWriter;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

/**
 * HybiParser is built with this instance and reports frames and control messages through the
 * WebSocketClient methods below.
 */
public class PnsClient implements WebSocketClient {


	final static String TAG = "pnsClient";

	// 连接server超时时间
	long connTimeout = 5000;

	// 时间常量
	final long SECOND = 1000;
	final long MINUTE = 60 * SECOND;
	final long HOUR = 60 * MINUTE;
	final long DAY = 24 * HOUR;
	final long HOUR_HALF = 30 * MINUTE;

	// 设备注册id最多失败次数
	final int REGID_MAX_ERR_TIMES = 10;
	// 设备注册id时失败次数，为尝试次数计算睡眠时间
	int mRegIdErrTimes = 0;
	// 获取连接服务器信息时错误次数，为尝试次数计算睡眠时间
	int mGetRegIdErrTimes = 0;

	// 加到网关时使用的客户端id
	String mRegId = null;

	// 是否已经添加regid到服务器
	boolean mIsAddRegId = false;
	// 连接成功时间
	long mConnSuccessActionTime = 0;
	// 添加regid到服务器的最大时间限制
	final long ADD_REGID_IN_TIME = 30 * SECOND;

	// 连接到的web服务器地址
	String mConnHost = null;
	/**
	 * Host and port are set only from a successful getRegIdFromServer result, so a cached regId
	 * reconnects to the last gateway address.
	 */
	int mConnPort = 0;

	// 尝试连接错误的次数，为尝试次数计算睡眠时间
	int mConnErrTimes = 0;
	
	// 注册后等待服务器回应超时的次数
	int mConnReplyTimeoutTimes = 0;
	

	// 最后一次确保连接正常的时间
	long mLastConnOkTime = 0;

	PnsService mPnsService = null;

	/**
	 * Monitor shared by sleep and checkConn: the notifyAll in checkConn cuts a SLEEP wait short,
	 * so the loop reconnects at once.
	 */
	final Object mNotifyObj = new Object();
	// 当前状态
	ClientState mState = ClientState.DISCONNECT;


	// 休眠时间
	long mSleepTime = 1 * SECOND;
	// 连接到的连接服务器的socket
	Socket mSocket = null;
	/**
	 * Set by connect after the handshake and reused by read, so HybiParser starts at the bytes
	 * right after the response header block.
	 */
	HybiParser.HappyDataInputStream mSocketStream = null;
	HybiParser mParser = null;

	/**
	 * Sequence number for pushAck frames, incremented once per ack; addRegId frames use the fixed
	 * Message.SEQ_REGID instead.
	 */
	private long mSeqNum = 1;

	/**
	 * Period of the health-check timer. A connection silent for more than one period gets a ping,
	 * and one silent for more than two periods is closed.
	 */
	final long CONN_PING_TIME = 4 * MINUTE;

	public PnsClient(PnsService pnsService) {
		mPnsService = pnsService;
		mParser = new HybiParser(this);
	}

	/**
	 * The state loop has no exit, so this call does not return normally; the fixed-rate timer
	 * calls checkConnOk every 4 minutes on its own thread, which means the state fields are read
	 * from two threads.
	 */
	public void run() {

		PluginLog.d(TAG, "begin to run");

		// 定时确保连接正常
		Timer timer = new Timer();

		TimerTask task = new TimerTask() {
			public void run() {
				checkConnOk();
			}
		};
		timer.scheduleAtFixedRate(task, CONN_PING_TIME, CONN_PING_TIME);

		for (;;) {

			switch (mState) {
			case DISCONNECT:
				connect();
				break;
			case CONNECTED:
				read();
				break;
			case SLEEP:
				sleep();
				break;

			default:
				break;
			}

		}

	}

	/**
	 * Called through PnsService.checkOk. It has an effect only while the loop is waiting inside
	 * sleep, where it ends the backoff early.
	 */
	public void checkConn() {
		synchronized (mNotifyObj) {
			mNotifyObj.notifyAll();
		}
	}

	/**
	 * Waits up to mSleepTime ms or until checkConn notifies; on timeout, notify or interrupt the
	 * next state is DISCONNECT, so connect runs again.
	 */
	private void sleep() {

		PluginLog.d(TAG, "sleep begin");
		
		synchronized (mNotifyObj) {
			try {
				mNotifyObj.wait(mSleepTime);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}

		PluginLog.d(TAG, "sleep end");

		goStateDisconnect("sleep over");
	}

	private void goStateSleep(long sleepTime, String msg) {

		PluginLog.d(TAG, "go to state sleep," + sleepTime + "ms," + msg);

		mSleepTime = sleepTime;

		mState = ClientState.SLEEP;

	}

	private void goStateConnected(String msg) {

		PluginLog.d(TAG, "go to state connected," + msg);

		mState = ClientState.CONNECTED;
	}

	private void goStateDisconnect(String msg) {

		PluginLog.d(TAG, "go to state disconnect," + msg);

		mState = ClientState.DISCONNECT;
	}

	private long getNetWorkNotOkSleepTime() {
		return HOUR_HALF;
	}

	/**
	 * Linear backoff of 30 s per consecutive registration-id failure, capped at 30 min: 3 failures
	 * give 90 000 ms, and 60 or more give 1 800 000 ms.
	 */
	private long getRegIdErrSleepTime() {
		long unitTime = 30 * SECOND;
		long sleepTime = unitTime * mGetRegIdErrTimes;
		if (sleepTime > HOUR_HALF) {
			sleepTime = HOUR_HALF;
		}
		return sleepTime;
	}

	/**
	 * Same 30 s-per-failure backoff for gateway connect failures, capped at 30 min; 0 failures
	 * would give 0 ms.
	 */
	private long getConnErrSleepTime() {
		long unitTime = 30 * SECOND;
		long sleepTime = unitTime * mConnErrTimes;
		if (sleepTime > HOUR_HALF) {
			sleepTime = HOUR_HALF;
		}
		return sleepTime;
	}
	
	/**
	 * Backoff after read ends, at 30 s per addRegId reply timeout and capped at one hour. A count
	 * of zero or below is reset to 1, so the wait is at least 30 s: 3 timeouts give 90 s, and 120
	 * or more give 3 600 000 ms.
	 */
	private long getSocketCloseErrSleepTime(){
		long unitTime = 30 * SECOND;
		if(mConnReplyTimeoutTimes<=0) {
			mConnReplyTimeoutTimes = 1;
		}
		long sleepTime = unitTime * mConnReplyTimeoutTimes;
		if (sleepTime > HOUR) {
			sleepTime = HOUR;
		}
		return sleepTime;
	}

	/**
	 * Each call starts from a closed socket. Every failure path moves to SLEEP, and only a 101
	 * reply moves to CONNECTED.
	 */
	private void connect() {

		// 关闭旧的连接
		closeSocket();

		PluginLog.d(TAG, "connect...");

		// 检查网络是否可用，如果不可用休眠一段时间后继续
		if (!mPnsService.isNetWorkOk()) {
			goStateSleep(getNetWorkNotOkSleepTime(), "network not ok");
			return;
		}

		// 如果有缓存的注册id并注册次数少于一个阈值，使用
		// 否则从服务器获取注册id
		String regId = null;
		// The cached id is dropped after 10 consecutive failed attempts, because mRegIdErrTimes
		// rises on each handshake failure and resets only on success or when a fresh id arrives.
		if (mRegId != null && mRegIdErrTimes < REGID_MAX_ERR_TIMES) {
			regId = mRegId;
			PluginLog.d(TAG, "use cache regId " + regId);
		} else {

			PluginLog.d(TAG, "get regId from server");

			PnsService.RegIdResult ret = mPnsService.getRegIdFromServer();
			if (ret == null) {
				PluginLog.d(TAG, "get regId from server fail");
			} else {
				PluginLog.d(TAG, "get regId ok," + ret);
				regId = ret.regId;
				mConnHost = ret.host;
				mConnPort = ret.port;
			}

			// 如果无法获取有效的注册id，休眠一段时间后尝试
			if (regId == null) {
				mGetRegIdErrTimes++;
				goStateSleep(getRegIdErrSleepTime(), "get regId fail");
				return;
			} else {
				// 把最新获取的注册id存到缓存，把失败次数归零
				mRegId = regId;
				mRegIdErrTimes = 0;

				// A fresh id also clears the connect failure count, so the next connect failure
				// backs off 30 s again.
				mConnErrTimes = 0;
			}

		}

		// Reached only with a usable regId, so the registration-id backoff starts over.
		mGetRegIdErrTimes = 0;

		// 开始连接server
		List<NameValue> headers = Arrays.asList(new NameValue(
				"Sec-WebSocket-Protocol", "msg-json"));

		// The URI only serves to split out host, port and path; the path is "/" because of the
		// format string.
		URI url = URI.create(String.format("ws://%s:%d/", mConnHost, mConnPort));

		PluginLog.d(TAG, "try to connnect to connector " + url.toString());

		mSocket = new Socket();
		InetSocketAddress sockaddr = new InetSocketAddress(url.getHost(),
				url.getPort());

		try {
			// 尝试连接网关服务器
			mSocket.connect(sockaddr, (int) connTimeout);
			PluginLog.d(TAG, "open connect success");

			// 连接成功，执行HTTP协议握手
			String path = url.getPath();
			// Sec-WebSocket-Key built from 16 random bytes, Base64 encoded.
			String secret = createSecret();

			PrintWriter out = new PrintWriter(mSocket.getOutputStream());
			out.print("GET " + path + " HTTP/1.1\r\n");
			out.print("Upgrade: websocket\r\n");
			out.print("Connection: Upgrade\r\n");
			out.print("Host: " + url.getHost() + "\r\n");
			out.print("Sec-WebSocket-Key: " + secret + "\r\n");
			out.print("Sec-WebSocket-Version: 13\r\n");
			if (headers != null) {
				for (NameValue pair : headers) {
					out.print(String.format("%s: %s\r\n", pair.name, pair.value));
				}
			}
			out.print("\r\n");
			out.flush();

			// 等待Server响应
			mSocketStream = new HybiParser.HappyDataInputStream(
					mSocket.getInputStream());
			// readLine returns null if the stream ends before the first newline.
			String statusLine = readLine(mSocketStream);

			if (statusLine == null) {
				PluginLog.d(TAG, "no reply from server");

				mRegIdErrTimes++;
				mConnErrTimes++;

				goStateSleep(getConnErrSleepTime(), "no reply from server");

			} else {
				PluginLog.d(TAG, "reply from server," + statusLine);

				// 判断是否握手成功
				if (!statusLine.contains("101")) {
					PluginLog.d(TAG, "reply not ok");

					mConnErrTimes++;
					mRegIdErrTimes++;

					goStateSleep(getConnErrSleepTime(), "reply not ok,"
							+ statusLine);

				} else {
					PluginLog.d(TAG, "reply ok");

					// 读取其余的数据，直至读到空行
					for (;;) {
						String info = readLine(mSocketStream);
						if (isEmpty(info)) {
							break;
						}
						PluginLog.d(TAG, "header," + info);
					}

					// 记录连接成功时间
					mConnSuccessActionTime = System
							.currentTimeMillis();

					// 重新尝试建立连接的次数归零
					mRegIdErrTimes = 0;
					// checkAddRegIdOk measures its 30 s deadline from the success time recorded
					// just above.
					mConnErrTimes = 0;

					PluginLog.d(TAG, "connect success");

					goStateConnected("connect success");
				}
			}

		} catch (Exception e) {
			// Exceptions count against both the gateway and the cached id, the same as a bad
			// reply.
			PluginLog.e(TAG,
					"connect to connector error," + e.getMessage());

			closeSocket();
			mConnErrTimes++;
			mRegIdErrTimes++;

			goStateSleep(getConnErrSleepTime(), "connect to connector exception,"
					+ e.getMessage());

			e.printStackTrace();

		}
	}

	/**
	 * Fields are nulled after closing, so a repeated call only clears mIsAddRegId again. The timer
	 * threads also call this method; closing the socket ends the blocked parser read in read().
	 */
	private void closeSocket() {

		if (mSocketStream != null) {
			try {
				mSocketStream.close();
			} catch (IOException e) {
				e.printStackTrace();
			}

			mSocketStream = null;
		}

		if (mSocket != null) {
			try {
				mSocket.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			mSocket = null;
		}

		// socket已关闭，需要重新发送注册id
		mIsAddRegId = false;

	}

	/**
	 * Blocks in mParser.start for the life of the connection, then goes to SLEEP, so each
	 * connection is served by one call.
	 */
	private void read() {

		PluginLog.d(TAG, "read");

		// 首选使用当前已获取的注册id注册
		sendAddRegIdFrame();
		
		// 计划任务确保注册成功，不成功就关闭连接
		final Timer timer = new Timer();
		
		// A new one-shot timer per connection; it runs a single registration check 30 s later and
		// then stops its own thread.
		TimerTask task = new TimerTask() {
			public void run() {
				checkAddRegIdOk();
				// the one check is done: end the timer's thread
				timer.cancel();
			}
		};
		timer.schedule(task, ADD_REGID_IN_TIME);
		
		
		try {
			mParser.start(mSocketStream);
		} catch (IOException e) {
			PluginLog.e(TAG,
					"read stream error," + e.getMessage());
			e.printStackTrace();
		}

		goStateSleep(getSocketCloseErrSleepTime(), "read close");

	}

	@Override
	public void onDisconnect(int code, String msg) {
		PluginLog.d(TAG, "disconnect " + msg);

	}

	@Override
	public void send(byte[] data) {
		sendFrame(data);
	}

	@Override
	public void onMessage(String str) {

		PluginLog.d(TAG, "onMessage string " + str);

		mLastConnOkTime = System.currentTimeMillis();
		
		JSONObject message = null;
		try {
			message = new JSONObject(str);
		} catch (Exception e) {
			PluginLog.e(TAG,
					"parse json error," + e.getMessage());
			return;
		}
		
		Message msg = Message.parse(message);

		if (msg != null) {
			if (Message.EVENT_SUCCESS.equals(msg.event)) {
				addRegIdSuccess();
			} else if (Message.EVENT_PUSH.equals(msg.event)) {

				PushMessage pushMsg = PushMessage.parse(message);
				if (pushMsg != null && pushMsg.info != null) {
					List<String> ids = new ArrayList<String>();
					for (PushMessageInfo regInfo : pushMsg.info) {
						// Entries for other regIds are ignored and not acknowledged.
						if (regInfo.regId != null
								&& regInfo.regId.equals(mRegId)) {
							if (regInfo.messages != null) {
								for (PushMessageMsg m : regInfo.messages) {

									// The id is collected before delivery, so a message whose
									// delivery throws is still acknowledged.
									ids.add(m.id);
							
									try{
    									PnsMessage p = new PnsMessage();
    									p.id = m.id;
    									p.pushedAt = m.pushedAt;
    									p.data = m.content.data;
    									
    									mPnsService.onMessage(p);
									
									} catch(Exception e){
									    PluginLog.e(TAG, "pnsService onMessage error,"
                                                + e.getMessage());
									}
									
								}
							}
						}
					}

					if (!ids.isEmpty()) {
						sendAckMsgFrame(ids);
					}

				}
			}
		}

	}

	@Override
	public void onMessage(byte[] bytes) {

		PluginLog.d(TAG, "onMessage bytes " + new String(bytes));

		mLastConnOkTime = System.currentTimeMillis();
	}

	/**
	 * Pings refresh the liveness time and also re-run the registration deadline check.
	 */
	@Override
	public void onPing() {

		PluginLog.d(TAG, "ping");

		mLastConnOkTime = System.currentTimeMillis();
		
		checkAddRegIdOk();
	}

	@Override
	public void sendFrame(byte[] data) {

		if (mSocket != null && mSocket.isConnected()) {
			try {
				mSocket.getOutputStream().write(data);
				mSocket.getOutputStream().flush();
			} catch (IOException e) {

				PluginLog.d(TAG, "sendFrame error," + e.getMessage());
				e.printStackTrace();
			}

		}

	}

	@Override
	public void onPong() {

		PluginLog.d(TAG, "pong");

		mLastConnOkTime = System.currentTimeMillis();
	}



	/**
	 * mRegId is inserted verbatim into the JSON text.
	 */
	private void sendAddRegIdFrame() {
		String str = String
				.format("{\"event\":\"addRegId\", \"seq\":%d, \"regIds\":[\"%s\"]}",
						Message.SEQ_REGID, mRegId);
		sendFrame(mParser.frame(str));
	}

	/**
	 * Builds a quoted comma-separated list, so ids a and b give "a","b"; deleteCharAt drops the
	 * trailing comma, which needs a non-empty list, and onMessage checks for that.
	 */
	private void sendAckMsgFrame(List<String> ids) {

		StringBuilder id = new StringBuilder();
		for (String myid : ids) {
			id.append("\"").append(myid).append("\"").append(",");
		}
		id.deleteCharAt(id.length() - 1);

		String str = String
				.format("{\"event\":\"pushAck\", \"seq\":%d, \"info\":[{\"regId\":\"%s\",\"messageIds\":[%s]}]}",
						mSeqNum++, mRegId, id.toString());
		sendFrame(mParser.frame(str));
	}
	
	/**
	 * The frame is built and sent by the parser, with payload "hello".
	 */
	private void sendPingFrame(){
		mParser.ping("hello");
	}

	/**
	 * The timeout count is decremented rather than cleared, so each acknowledged registration
	 * offsets one earlier timeout. The count can go below zero, and getSocketCloseErrSleepTime
	 * treats that as 1.
	 */
	private void addRegIdSuccess() {

		PluginLog.d(TAG, "add regId to server success");
		
		// 标识注册id已添加到服务器，数据可以正常接受了
		mIsAddRegId = true;

		// 在添加成功后，回调onRegId
		mPnsService.onRegId(mRegId);
		
		mLastConnOkTime = System.currentTimeMillis();
		
		mConnReplyTimeoutTimes--;
	}

	/**
	 * Acts only while CONNECTED. If the registration is not yet acknowledged and 30 s have passed
	 * since the handshake, it counts a timeout and closes the socket, which ends read. Otherwise
	 * it resets the timeout count to 0.
	 */
	private void checkAddRegIdOk() {
		if(mState == ClientState.CONNECTED) {
			if(!mIsAddRegId
					&& System.currentTimeMillis() >= mConnSuccessActionTime + ADD_REGID_IN_TIME){
				PluginLog.e(TAG, "get addRegId reply timeout,close socket");
				
				mConnReplyTimeoutTimes++;
				
				closeSocket();
			}else {
				mConnReplyTimeoutTimes = 0;
				PluginLog.d(TAG, "check addRegId reply is ok");
			}
			
		}
		
	}
	
	/**
	 * With the 4 min period: 5 min since the last frame sends a ping, 9 min closes the socket, and
	 * under 4 min does nothing.
	 */
	private void checkConnOk() {
		
		long notOkTime = System.currentTimeMillis() - mLastConnOkTime;
		if(mState == ClientState.CONNECTED && notOkTime > CONN_PING_TIME) {
			if(notOkTime > CONN_PING_TIME*2) {
				PluginLog.d(TAG, "connection is not ok,close socket");
				closeSocket();
			}else {
				PluginLog.d(TAG, "need ping server,try to ping");
				sendPingFrame();
			}
		}
		
	}


	private String createSecret() {
		byte[] nonce = new byte[16];
		for (int i = 0; i < 16; i++) {
			nonce[i] = (byte) (Math.random() * 256);
		}
		// Base64.DEFAULT appends a line break, which trim removes; 16 bytes encode to 24
		// characters.
		return Base64.encodeToString(nonce, Base64.DEFAULT).trim();
	}

	/**
	 * Whitespace-only counts as empty, which is how the blank line ending the headers is detected.
	 */
	public static boolean isEmpty(String str) {
		return str == null || str.trim().length() == 0;
	}

	/**
	 * Casts each value from read() to a char, drops CR and stops at LF. It returns null if the
	 * stream ends before a LF, even after partial text: "abc" followed by end of stream gives
	 * null.
	 */
	private static String readLine(HybiParser.HappyDataInputStream reader) throws IOException {
		int readChar = reader.read();
		if (readChar == -1) {
			return null;
		}
		StringBuilder string = new StringBuilder("");
		while (readChar != '\n') {
			if (readChar != '\r') {
				string.append((char) readChar);
			}

			readChar = reader.read();
			if (readChar == -1) {
				return null;
			}
		}
		return string.toString();
	}

}
