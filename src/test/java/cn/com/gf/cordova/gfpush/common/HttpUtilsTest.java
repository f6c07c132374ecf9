/*
 * Checks how HttpUtils.commonPost sorts the answers of a local JDK HttpServer. A non-200 status
 * and a body that is not JSON both count as HTTP errors. A 200 JSON body with a nonzero errcode is
 * a business error that carries errcode and errmsg.
 */
package cn.com.gf.cordova.gfpush.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HttpUtilsTest {

	/**
	 * Registers a handler that answers every request on path with the fixed status and UTF-8 body.
	 */
	static void answer(HttpServer server, String path, int status, String body) {
		server.createContext(path, exchange -> {
			byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
			// Sends the exact body length, so the client sees a complete fixed-length response.
			exchange.sendResponseHeaders(status, bytes.length);
			exchange.getResponseBody().write(bytes);
			exchange.close();
		});
	}

	@Test
	public void commonPostTellsHttpErrorsFromServerErrors() throws Exception {
		// Binds to loopback on a free port; the base URL reads the port actually chosen.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// The errcode of 0 in the body shows that the 404 status alone marks the error.
		answer(server, "/missing", 404, "{\"errcode\":0}");
		answer(server, "/text", 200, "not json");
		answer(server, "/busy", 200, "{\"errcode\":5,\"errmsg\":\"busy\"}");
		server.start();
		String base = "http://127.0.0.1:" + server.getAddress().getPort();
		try {
			assertTrue(HttpUtils.commonPost(base + "/missing", null).isHttpError());
			assertTrue(HttpUtils.commonPost(base + "/text", null).isHttpError());
			HttpUtils.CommonResult busy = HttpUtils.commonPost(base + "/busy", null);
			assertTrue(busy.isBusinessError());
			assertEquals(5, busy.errcode);
			assertEquals("busy", busy.errmsg);
		} finally {
			server.stop(0);
		}
	}
}
