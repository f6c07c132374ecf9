package com.gf.mobile.portal;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A test of the app started by an AppHost, with both stand-ins. */
@RunWith(RobolectricTestRunner.class)
public abstract class HostedTest {

	protected AppHost host;

	@Before
	public void startHost() throws Exception {
		// A fresh host per test, with both servers on new ports.
		host = new AppHost().start();
	}

	@After
	public void stopHost() throws Exception {
		// Stops both servers.
		host.stop();
	}
}
