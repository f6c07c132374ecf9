/*
 * Tests HybiParser in both directions. serverFrame builds the unmasked frames a server sends, and
 * parse runs them back to back through start into a Recorder. The Recorder logs each callback as a
 * line and keeps each outgoing frame. unmask reads the payload of a short masked frame that the
 * parser produced. The tests cover text framing, 16-bit and 64-bit lengths, fragment joining,
 * ping, pong and close handling, and a stream cut off mid-frame; KeepAliveTest and PushMessageTest
 * reuse unmask.
 */
package cn.com.gf.cordova.gfpush.pns;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class HybiParserTest {

	/** Records what the parser hands on, each as a line. */
	static class Recorder implements WebSocketClient {
		/**
		 * Holds the callback lines in arrival order, for example "close 1000 bye".
		 */
		final List<String> events = new ArrayList<String>();
		final List<byte[]> sent = new ArrayList<byte[]>();

		public void onDisconnect(int code, String reason) { events.add("close " + code + " " + reason); }
		public void onMessage(String payload) { events.add("text " + payload); }
		public void onMessage(byte[] payload) { events.add("binary " + Arrays.toString(payload)); }
		public void onPing() { events.add("ping"); }
		public void onPong() { events.add("pong"); }
		public void send(byte[] data) { sent.add(data); }
		public void sendFrame(byte[] data) { sent.add(data); }
	}

	/** An unmasked frame as a server sends it. */
	static byte[] serverFrame(boolean fin, int opcode, byte[] payload) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// FIN is the top bit of the first byte and the opcode is the low four bits. No mask bit is
		// set in the second byte, as a server frame carries none.
		out.write((fin ? 0x80 : 0) | opcode);
		int length = payload.length;
		if (length <= 125) {
			out.write(length);
		} else if (length <= 0xFFFF) {
			out.write(126);
			// Writes a 16-bit big-endian length; 300 gives the bytes 126, 1, 44.
			out.write(length >>> 8);
			out.write(length & 0xFF);
		} else {
			out.write(127);
			for (int i = 7; i >= 0; i--) {
				// Writes a 64-bit big-endian length; 70000 (0x11170) gives the bytes 0, 0, 0, 0,
				// 0, 1, 17, 112.
				out.write((int) ((long) length >>> (8 * i)) & 0xFF);
			}
		}
		out.write(payload, 0, length);
		return out.toByteArray();
	}

	static Recorder parse(byte[]... frames) throws IOException {
		ByteArrayOutputStream all = new ByteArrayOutputStream();
		for (byte[] f : frames) {
			all.write(f);
		}
		Recorder recorder = new Recorder();
		// start returns at the end of this in-memory stream or at a close frame, so parse returns
		// once every frame has been handled.
		new HybiParser(recorder).start(
				new HybiParser.HappyDataInputStream(new ByteArrayInputStream(all.toByteArray())));
		return recorder;
	}

	/** The payload of a masked client frame with a 7-bit length. */
	static byte[] unmask(byte[] frame) {
		assertEquals(0x80, frame[1] & 0x80);
		// Only 7-bit lengths up to 125 are read here, so the mask sits at bytes 2 to 5 and the
		// payload starts at byte 6.
		int length = frame[1] & 0x7F;
		byte[] payload = new byte[length];
		for (int i = 0; i < length; i++) {
			payload[i] = (byte) (frame[6 + i] ^ frame[2 + i % 4]);
		}
		return payload;
	}

	@Test
	public void frameIsOneMaskedTextFrame() {
		byte[] frame = new HybiParser(new Recorder()).frame("{\"event\":\"addRegId\"}");
		// 0x81 is the FIN bit plus the text opcode.
		assertEquals(0x81, frame[0] & 0xFF);
		assertEquals("{\"event\":\"addRegId\"}", new String(unmask(frame), StandardCharsets.UTF_8));
	}

	@Test
	public void readsExtendedLengthsAndJoinsFragments() throws IOException {
		// 300 characters need the 16-bit length and 70000 characters need the 64-bit one.
		char[] mid = new char[300];
		char[] big = new char[70000];
		Arrays.fill(mid, 'm');
		Arrays.fill(big, 'b');
		Recorder r = parse(
				serverFrame(true, HybiParser.OP_TEXT, new String(mid).getBytes(StandardCharsets.UTF_8)),
				serverFrame(true, HybiParser.OP_TEXT, new String(big).getBytes(StandardCharsets.UTF_8)),
				serverFrame(false, HybiParser.OP_TEXT, "hel".getBytes(StandardCharsets.UTF_8)),
				serverFrame(true, HybiParser.OP_CONTINUATION, "lo".getBytes(StandardCharsets.UTF_8)),
				serverFrame(true, HybiParser.OP_BINARY, new byte[] {1, 2}));
		// The unfinished "hel" and its continuation arrive together as one "text hello".
		assertEquals(Arrays.asList("text " + new String(mid), "text " + new String(big), "text hello",
				"binary [1, 2]"), r.events);
	}

	@Test
	public void pingIsAnsweredWithPongAndCloseEndsReading() throws IOException {
		// The close payload holds the code 0x03E8, which is 1000, followed by the reason "bye".
		byte[] close = {0x03, (byte) 0xE8, 'b', 'y', 'e'};
		Recorder r = parse(
				serverFrame(true, HybiParser.OP_PING, "hi".getBytes(StandardCharsets.UTF_8)),
				serverFrame(true, HybiParser.OP_PONG, new byte[0]),
				serverFrame(true, HybiParser.OP_CLOSE, close),
				serverFrame(true, HybiParser.OP_TEXT, "after".getBytes(StandardCharsets.UTF_8)));
		// The text frame after the close frame is never read.
		assertEquals(Arrays.asList("ping", "pong", "close 1000 bye"), r.events);
		// The first frame sent is the pong, so its first byte is 0x80 | 10 = 0x8A.
		assertEquals(0x80 | HybiParser.OP_PONG, r.sent.get(0)[0] & 0xFF);
		assertArrayEquals("hi".getBytes(StandardCharsets.UTF_8), unmask(r.sent.get(0)));
	}

	@Test(expected = EOFException.class)
	public void streamEndingInsideAFrameThrows() throws IOException {
		byte[] frame = serverFrame(true, HybiParser.OP_TEXT, "cut".getBytes(StandardCharsets.UTF_8));
		// Only three bytes remain, the header and one payload byte, so reading the rest of the
		// payload hits the end of the stream.
		parse(Arrays.copyOf(frame, 3));
	}
}
