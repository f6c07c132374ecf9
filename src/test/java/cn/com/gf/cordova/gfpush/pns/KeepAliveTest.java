/*
 * Drives a real PnsClient against a plain ServerSocket that acts as the gateway. accept answers
 * the WebSocket handshake with a 101 and checks that the first frame is the addRegId text.
 * clientFrame reads one short masked frame and checks its first byte. The test sends a ping and
 * expects an empty pong. It then stays silent and expects the client to close the socket and to
 * reconnect more than 25 s later.
 */
package cn.com.gf.cordova.gfpush.pns;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class KeepAliveTest {

	/**
	 * An unmasked final ping with an empty payload: 0x80 | 9, then length 0.
	 */
	static final byte[] PING = {(byte) 0x89, 0};

	/** Answers the client's handshake, then reads its first frame, the addRegId. */
	static Socket accept(ServerSocket gateway) throws Exception {
		Socket socket = gateway.accept();
		// Reads block for at most 45 s, longer than the waits the test expects, so a hung client
		// fails the test instead of stalling it.
		socket.setSoTimeout(45000);
		HybiParser.HappyDataInputStream in = new HybiParser.HappyDataInputStream(socket.getInputStream());
		// Reads the request head one byte at a time up to the blank line that ends it, so no frame
		// bytes are consumed.
		for (String head = ""; !head.endsWith("\r\n\r\n");) {
			head += (char) in.readUnsignedByte();
		}
		socket.getOutputStream().write("HTTP/1.1 101 Switching Protocols\r\nUpgrade: websocket\r\n\r\n"
				.getBytes(StandardCharsets.US_ASCII));
		assertTrue(new String(clientFrame(socket, 0x81), StandardCharsets.UTF_8).contains("\"addRegId\""));
		return socket;
	}

	/** The payload of a short client frame, which must begin with the given byte. */
	static byte[] clientFrame(Socket socket, int first) throws Exception {
		HybiParser.HappyDataInputStream in = new HybiParser.HappyDataInputStream(socket.getInputStream());
		byte[] head = in.readBytes(2);
		assertEquals(first, head[0] & 0xFF);
		// Copies the two header bytes into a buffer sized for the mask and payload, then reads the
		// rest into place; for example, length 0 gives 6 bytes.
		byte[] frame = Arrays.copyOf(head, 6 + (head[1] & 0x7F));
		in.readFully(frame, 2, frame.length - 2);
		return HybiParserTest.unmask(frame);
	}

	@Test
	public void pingsAreAnsweredAndASilentGatewayIsLeftThenJoinedAgain() throws Exception {
		ServerSocket gateway = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
		// accept gives up after 45 s if the client never connects.
		gateway.setSoTimeout(45000);
		PnsClient client = new PnsClient(new PnsService(RuntimeEnvironment.getApplication()));
		client.mRegId = "reg1";
		client.mConnHost = "127.0.0.1";
		client.mConnPort = gateway.getLocalPort();
		// client.run blocks on the socket, so it runs on its own daemon thread, which cannot keep
		// the JVM alive.
		Thread thread = new Thread(client::run);
		thread.setDaemon(true);
		thread.start();

		Socket first = accept(gateway);
		first.getOutputStream().write(PING);
		// The pong echoes the empty ping payload, so its own payload is empty.
		assertEquals(0, clientFrame(first, 0x8A).length);

		// the gateway never answers addRegId: 30 s on, the client closes the socket
		assertEquals(-1, first.getInputStream().read());
		long closed = System.nanoTime();

		// after the back-off it comes back with its regId
		accept(gateway).close();
		// The reconnect must come at least 25 s after the close, which shows a back-off rather
		// than an immediate retry.
		assertTrue(System.nanoTime() - closed > TimeUnit.SECONDS.toNanos(25));
	}
}
