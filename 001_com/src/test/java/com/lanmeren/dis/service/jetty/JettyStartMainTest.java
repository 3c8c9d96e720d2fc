/*
 * Starts JettyStartMain from its jar in a copied home after moving the HTTP port in cfg/jetty.xml
 * to a free one, writing a page into each of two web app folders under war, and putting a CSP for
 * jettystart in disconfig. It then checks that the root app answers with X-Frame-Options DENY and
 * that CSP, that the report app gets SAMEORIGIN, and that an OPTIONS request gets 403. The second
 * test calls CustomErrorHandler's error body writer directly, from an anonymous subclass, and
 * checks that the message comes out HTML-escaped.
 */
package com.lanmeren.dis.service.jetty;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.StringWriter;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

import com.lanmeren.dis.DisHome;
import com.lanmeren.dis.service.jetty.handler.CustomErrorHandler;
import com.lanmeren.trinity.TestDatabase;
import com.lanmeren.trinity.TestProcesses;

/**
 * JettyStartMain serves the web apps of its war folder as cfg/jetty.xml says, with the security
 * headers of its filter; the CSP comes from disconfig when it holds one.
 */
class JettyStartMainTest {

	@Test
	void servesTheWebAppsWithTheirHeaders() throws Exception {
		DisHome home = new DisHome();
		int http = TestProcesses.freePort();
		Path cfg = home.dir.resolve("cfg/jetty.xml");
		// The shipped jetty.xml names 18480 as the port default, and the replace puts the free
		// port in its place.
		Files.writeString(cfg, Files.readString(cfg).replace("default=\"18480\"", "default=\"" + http + "\""));
		// The folder com.lanmeren.trinity.home.war is served at the root, as the request for
		// /index.html shows, while war/report is served under /report.
		Files.writeString(Files.createDirectories(home.dir.resolve("war/com.lanmeren.trinity.home.war")).resolve("index.html"), "home page");
		Files.writeString(Files.createDirectories(home.dir.resolve("war/report")).resolve("page.html"), "report page");
		// Putting the port in the policy makes it unique to this run, so the header can match only
		// if it came from this row.
		String csp = "default-src 'self' test-" + http;
		try (Connection c = TestDatabase.connect()) {
			c.prepareStatement("DELETE FROM disconfig WHERE module = 'jettystart' AND configname = 'jettyCSP'").executeUpdate();
			PreparedStatement ps = c.prepareStatement("INSERT INTO disconfig (module, configname, value) VALUES ('jettystart', 'jettyCSP', ?)");
			ps.setString(1, csp);
			ps.executeUpdate();
		}
		Process server = home.start("lib/service/jettystart.jar", "-start");
		try {
			HttpClient client = HttpClient.newHttpClient();
			HttpResponse<String> home200 = null;
			long end = System.currentTimeMillis() + 60000;
			// An IOException means nothing is listening yet; the loop retries every 500 ms while
			// the process lives, for up to 60 seconds, and any HTTP response ends it.
			while (home200 == null) {
				try {
					home200 = client.send(HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + http + "/index.html")).build(),
							HttpResponse.BodyHandlers.ofString());
				} catch (java.io.IOException e) {
					assertTrue(server.isAlive() && System.currentTimeMillis() < end, "the web server did not start");
					Thread.sleep(500);
				}
			}
			assertEquals(200, home200.statusCode());
			assertEquals("home page", home200.body());
			assertEquals("DENY", home200.headers().firstValue("X-Frame-Options").orElse(null));
			assertEquals(csp, home200.headers().firstValue("Content-Security-Policy").orElse(null));
			HttpResponse<String> app = client.send(HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + http + "/report/page.html")).build(),
					HttpResponse.BodyHandlers.ofString());
			assertEquals("report page", app.body());
			// The report app gets SAMEORIGIN while the root app gets DENY, so the filter picks the
			// framing header per app.
			assertEquals("SAMEORIGIN", app.headers().firstValue("X-Frame-Options").orElse(null));
			HttpResponse<String> options = client.send(HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + http + "/index.html"))
					.method("OPTIONS", HttpRequest.BodyPublishers.noBody()).build(), HttpResponse.BodyHandlers.ofString());
			assertEquals(403, options.statusCode());
			home.run("lib/service/jettystart.jar", "-stop");
			assertTrue(server.waitFor(30, TimeUnit.SECONDS));
		} finally {
			server.destroyForcibly();
			// The CSP row is removed even when an assert failed, so it can't leak into other tests
			// that read disconfig.
			try (Connection c = TestDatabase.connect()) {
				c.prepareStatement("DELETE FROM disconfig WHERE module = 'jettystart' AND configname = 'jettyCSP'").executeUpdate();
			}
		}
	}

	@Test
	void anErrorPageShowsItsMessageAsText() throws Exception {
		StringWriter page = new StringWriter();
		// An instance initializer in the anonymous subclass calls writeErrorHtmlBody from inside a
		// subclass, with a null request and a null cause.
		new CustomErrorHandler() {
			{
				writeErrorHtmlBody(null, page, 400, "Bad value: a<b & c", null, false);
			}
		};
		// The expected page is a "Code: 400" line and then the message with < and & turned into
		// &lt; and &amp;.
		assertEquals("Code: 400\nBad value: a&lt;b &amp; c", page.toString());
	}
}
