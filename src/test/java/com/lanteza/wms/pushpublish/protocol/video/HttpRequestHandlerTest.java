/*
 * Checks the retry rule of HttpRequestHandler.getWithRetry against a local HTTP server: a 5xx
 * answer is retried and the later 200 is returned, while a 4xx answer comes back after the first
 * try. A counter on each context shows how many requests reached the server.
 */
package com.lanteza.wms.pushpublish.protocol.video;

import com.lanteza.wms.application.ApplicationInstance;
import com.sun.net.httpserver.HttpServer;
import org.junit.jupiter.api.Test;

import java.net.InetSocketAddress;
import java.net.URI;
import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.jupiter.api.Assertions.assertEquals;

class HttpRequestHandlerTest {
	@Test
	void retriesServerErrorsAndReturnsClientErrorsAtOnce() throws Exception {
		AtomicInteger flakyCalls = new AtomicInteger();
		AtomicInteger missingCalls = new AtomicInteger();
		HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		server.createContext("/flaky", exchange -> {
			// Only the first call gets 503, so a single retry is enough to see 200; a length of -1
			// sends no body.
			exchange.sendResponseHeaders(flakyCalls.incrementAndGet() == 1 ? 503 : 200, -1);
			exchange.close();
		});
		server.createContext("/missing", exchange -> {
			missingCalls.incrementAndGet();
			exchange.sendResponseHeaders(404, -1);
			exchange.close();
		});
		server.start();
		try {
			HttpRequestHandler handler = new HttpRequestHandler(new ApplicationInstance("_defaultVHost_", "live"), "entry", false);
			String base = "http://localhost:" + server.getAddress().getPort();

			assertEquals(200, handler.getWithRetry(URI.create(base + "/flaky")).join().statusCode());
			assertEquals(2, flakyCalls.get());
			assertEquals(404, handler.getWithRetry(URI.create(base + "/missing")).join().statusCode());
			// A client error is not retried, so the server sees exactly one call.
			assertEquals(1, missingCalls.get());
		} finally {
			// Stopped in finally, so a failed assert does not leave the server running.
			server.stop(0);
		}
	}
}
