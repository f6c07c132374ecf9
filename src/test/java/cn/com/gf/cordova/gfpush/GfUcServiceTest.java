package cn.com.gf.cordova.gfpush;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import server.UserCenterServer;

@RunWith(RobolectricTestRunner.class)
public class GfUcServiceTest {

	@Test
	public void callsBeforeInitOrWithoutARegIdSendNothing() throws Exception {
		UserCenterServer uc = new UserCenterServer("app1", "key1");
		// Port 0 picks a free port; the returned host is what init is pointed at.
		String ucHost = uc.start(0);
		try {
			GfUcService.readMsg("m1");
			GfUcService.clickMsg("m1");
			GfUcService.initWithOption("app1", "key1", ucHost);
			GfUcService.unBindUser();
			GfUcService.bindUser("alice");
			GfUcService.setBadge(3);
			assertTrue(uc.answered().isEmpty());

			// the uid given before the regId is bound once the regId comes
			GfUcService.setRegId("reg1");
			List<String> answered = uc.answered();
			// Exactly one request follows, so of the earlier calls only the bind is carried over.
			assertEquals(1, answered.size());
			assertTrue(answered.get(0), answered.get(0).startsWith("bindDev "));
			assertEquals("alice", uc.device("reg1").uid);
		} finally {
			uc.stop();
		}
	}
}
