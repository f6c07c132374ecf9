/*
 * Speaks the client side of WebSocket framing. frame and ping wrap a payload in one final, masked
 * frame with a fresh random 4-byte key; frame returns it and ping sends it. start runs the read
 * loop on the socket's stream: it decodes each frame header, unmasks when the frame is masked and
 * hands the result to the client's callbacks. Text and binary fragments gather in one buffer until
 * a final frame arrives. A ping gets an immediate pong through the same frame builder, and a close
 * frame is echoed back before onDisconnect ends the loop.
 */
package cn.com.gf.cordova.gfpush.pns;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Random;

/**
 * Client side of the WebSocket framing (RFC 6455): builds masked frames and reads the
 * server's frames into the callbacks of a WebSocketClient.
 */
class HybiParser {

	static final int OP_CONTINUATION = 0;
	static final int OP_TEXT = 1;
	static final int OP_BINARY = 2;
	static final int OP_CLOSE = 8;
	static final int OP_PING = 9;
	static final int OP_PONG = 10;

	private final WebSocketClient mClient;
	private final Random mRandom = new Random();

	public HybiParser(WebSocketClient client) {
		mClient = client;
	}

	/**
	 * One masked text frame of the whole string.
	 */
	public byte[] frame(String data) {
		return frame(data.getBytes(StandardCharsets.UTF_8), OP_TEXT);
	}

	public void ping(String message) {
		mClient.sendFrame(frame(message.getBytes(StandardCharsets.UTF_8), OP_PING));
	}

	private byte[] frame(byte[] payload, int opcode) {
		int length = payload.length;
		// Header size follows the payload length: 2 bytes up to 125, 4 with a 16-bit length up to
		// 65535, and 10 with a 64-bit length beyond that. For example, 300 bytes gives a 4-byte
		// header, so the frame is 4 + 4 mask + 300 = 308 bytes.
		int header = length <= 125 ? 2 : (length <= 0xFFFF ? 4 : 10);
		byte[] frame = new byte[header + 4 + length];
		// The FIN bit is always set, so outgoing messages are never fragmented.
		frame[0] = (byte) (0x80 | opcode);
		if (length <= 125) {
			// The high bit of the second byte marks the payload as masked, which every client
			// frame must be.
			frame[1] = (byte) (0x80 | length);
		} else if (length <= 0xFFFF) {
			frame[1] = (byte) (0x80 | 126);
			frame[2] = (byte) (length >>> 8);
			frame[3] = (byte) length;
		} else {
			frame[1] = (byte) (0x80 | 127);
			for (int i = 0; i < 8; i++) {
				// This writes a big-endian 64-bit length. The int is widened first so that shifts
				// of 32 bits and more give zero rather than wrapping the shift count.
				frame[2 + i] = (byte) ((long) length >>> (8 * (7 - i)));
			}
		}
		byte[] mask = new byte[4];
		mRandom.nextBytes(mask);
		System.arraycopy(mask, 0, frame, header, 4);
		for (int i = 0; i < length; i++) {
			// Each payload byte is XORed with mask byte i mod 4, so payload byte 5 uses mask[1].
			frame[header + 4 + i] = (byte) (payload[i] ^ mask[i % 4]);
		}
		return frame;
	}

	/**
	 * Reads frames until the stream ends or the server closes the connection.
	 */
	public void start(HappyDataInputStream stream) throws IOException {
		ByteArrayOutputStream message = new ByteArrayOutputStream();
		int messageOpcode = OP_TEXT;
		for (;;) {
			// If the stream ends before a frame starts, reading stops quietly. If it ends inside a
			// frame, the DataInputStream reads throw EOFException instead.
			int first = stream.read();
			if (first == -1) {
				return;
			}
			int second = stream.readUnsignedByte();
			boolean fin = (first & 0x80) != 0;
			int opcode = first & 0x0F;
			// This is the 7-bit length, where 126 and 127 mean that a 16-bit or 64-bit length
			// follows.
			long length = second & 0x7F;
			if (length == 126) {
				length = stream.readUnsignedShort();
			} else if (length == 127) {
				length = stream.readLong();
			}
			// A 64-bit length with its top bit set reads as negative, and anything above
			// Integer.MAX_VALUE can't fit in one array. Both cases end reading with an
			// IOException.
			if (length < 0 || length > Integer.MAX_VALUE) {
				throw new IOException("bad frame length " + length);
			}
			byte[] mask = (second & 0x80) != 0 ? stream.readBytes(4) : null;
			byte[] payload = stream.readBytes((int) length);
			if (mask != null) {
				for (int i = 0; i < payload.length; i++) {
					payload[i] ^= mask[i % 4];
				}
			}
			switch (opcode) {
			case OP_TEXT:
			case OP_BINARY:
				// Remembers the type of a new message so that its continuation frames are
				// delivered as text or binary alike.
				messageOpcode = opcode;
				message.reset();
				// fall through: the first fragment of a message
			case OP_CONTINUATION:
				message.write(payload);
				if (fin) {
					if (messageOpcode == OP_TEXT) {
						// Fragments are joined before decoding, so a UTF-8 character split across
						// frames still decodes.
						mClient.onMessage(new String(message.toByteArray(), StandardCharsets.UTF_8));
					} else {
						mClient.onMessage(message.toByteArray());
					}
					message.reset();
				}
				break;
			case OP_PING:
				// The pong echoes the ping's payload and is sent before onPing runs.
				mClient.sendFrame(frame(payload, OP_PONG));
				mClient.onPing();
				break;
			case OP_PONG:
				mClient.onPong();
				break;
			case OP_CLOSE:
				// The close code is the first two payload bytes read big-endian, or 0 when they
				// are absent; for example, 0x03 0xE8 gives 1000.
				int code = payload.length >= 2 ? ((payload[0] & 0xFF) << 8) | (payload[1] & 0xFF) : 0;
				String reason = payload.length > 2
						? new String(payload, 2, payload.length - 2, StandardCharsets.UTF_8) : "";
				// Echoes the whole close payload back, then leaves the loop, so any later frames
				// go unread.
				mClient.sendFrame(frame(payload, OP_CLOSE));
				mClient.onDisconnect(code, reason);
				return;
			default:
				// Opcodes 3 to 7 and 11 to 15 end reading with an IOException.
				throw new IOException("unknown opcode " + opcode);
			}
		}
	}

	/**
	 * The socket's input stream, read byte by byte for the handshake and by frame after it.
	 */
	public static class HappyDataInputStream extends DataInputStream {

		public HappyDataInputStream(InputStream in) {
			super(in);
		}

		public byte[] readBytes(int length) throws IOException {
			byte[] buffer = new byte[length];
			// readFully blocks until length bytes arrive, or throws EOFException if the stream
			// ends first.
			readFully(buffer);
			return buffer;
		}
	}
}
