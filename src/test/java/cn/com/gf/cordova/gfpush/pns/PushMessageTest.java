/*
 * Feeds one push event straight to PnsClient.onMessage. The service records the messages delivered
 * to it, and the client's sendFrame records outgoing frames instead of using a socket. The event
 * holds messages for two regIds. Only the message matching the client's regId may be delivered,
 * keeping only its string-valued data entries, and it must be acked in one pushAck frame.
 */
package cn.com.gf.cordova.gfpush.pns;

import static org.junit.Assert.assertEquals;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PushMessageTest {

	@Test
	public void onlyThisDevicesMessagesAreDeliveredAndAckedWithTheirStringData() throws Exception {
		final List<PnsMessage> delivered = new ArrayList<PnsMessage>();
		final List<byte[]> sent = new ArrayList<byte[]>();
		// Anonymous subclasses capture delivery and sending in the lists above.
		PnsClient client = new PnsClient(new PnsService(RuntimeEnvironment.getApplication()) {
			@Override
			public void onMessage(PnsMessage msg) {
				delivered.add(msg);
			}
		}) {
			@Override
			public void sendFrame(byte[] data) {
				sent.add(data);
			}
		};
		// This is the regId the client matches against the push's info entries.
		client.mRegId = "mine";

		client.onMessage("{\"event\":\"push\",\"seq\":3,\"info\":["
				+ "{\"regId\":\"other\",\"messages\":[{\"id\":\"o1\",\"pushedAt\":5,\"content\":{\"data\":{\"mid\":\"x\"}}}]},"
				+ "{\"regId\":\"mine\",\"messages\":[{\"id\":\"m1\",\"pushedAt\":7,\"content\":{\"data\":"
				+ "{\"mid\":\"a\",\"count\":2,\"flag\":true,\"nested\":{\"k\":\"v\"},\"list\":[1]}}}]}]}");

		assertEquals(1, delivered.size());
		assertEquals("m1", delivered.get(0).id);
		assertEquals(7, delivered.get(0).pushedAt);
		// Of mid, count, flag, nested and list, only the string mid survives into data.
		assertEquals(Collections.singletonMap("mid", "a"), delivered.get(0).data);
		assertEquals(1, sent.size());
		// The ack is one short masked text frame, so HybiParserTest.unmask can read its JSON.
		JSONObject ack = new JSONObject(new String(HybiParserTest.unmask(sent.get(0)), StandardCharsets.UTF_8));
		assertEquals("pushAck", ack.getString("event"));
		assertEquals("mine", ack.getJSONArray("info").getJSONObject(0).getString("regId"));
		assertEquals("[\"m1\"]", ack.getJSONArray("info").getJSONObject(0).getJSONArray("messageIds").toString());
	}
}
