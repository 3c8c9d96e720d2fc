/*
 * Covers the API gateway and file gateway resources over HTTP. The API test builds a chain of
 * category, API, auth and auth link, then points a PUBLISH action at the broker from
 * StreamBrokerTest. It checks the publish record and statistics, and checks that a published API
 * is not removed. The FTP test creates a gateway user, checks that its account is unique and that
 * its password is not stored as sent, then attaches directories and IPs and finds them again by
 * user, directory and IP. Last, it reads back a receive log row that was inserted straight into
 * the database.
 */
package com.lanmeren.trinity.streamjob;

import static com.lanmeren.trinity.streamjob.StreamJobResourceTest.call;
import static com.lanmeren.trinity.streamjob.StreamJobResourceTest.ok;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.lanmeren.trinity.TestDatabase;
import com.lanmeren.trinity.TestWebService;

import java.net.http.HttpResponse;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.UUID;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;

/**
 * The API gateway (categories, APIs, auths, actions, publish records,
 * statistics) and the file gateway (FTP users, their directories and IPs, receive logs).
 */
public class GatewayTest {

	@AfterAll
	static void stopBroker() {
		StreamBrokerTest.stop();
	}

	@Test
	void apiWithAuthIsPublishedOnABroker() throws Exception {
		String token = TestWebService.token();
		String categoryuid = call("POST", "/api-gateway-api-category-resource/add", "{\"categoryname\":\"AC-" + UUID.randomUUID() + "\"}");
		// mget is 1, so the API is listed for GET, and the HEAD listing that follows must be
		// empty.
		String apiuid = call("POST", "/api-gateway-api-resource/add", "{\"apiuid\":\"\",\"apiname\":\"API-" + UUID.randomUUID()
				+ "\",\"categoryuid\":\"" + categoryuid + "\",\"endpoint\":\"/orders\",\"mget\":\"1\",\"activate\":\"1\"}");
		assertTrue(ok(TestWebService.call("GET", "/4100/api-gateway-api-resource/visit-by-method/GET", null, token)).toString().contains(apiuid));
		assertEquals(0, ok(TestWebService.call("GET", "/4100/api-gateway-api-resource/visit-by-method/HEAD", null, token)).size());
		String authuid = call("POST", "/api-gateway-auth-resource/add", "{\"authname\":\"AUTH-" + UUID.randomUUID()
				+ "\",\"authtype\":\"TOKEN\",\"authvalue\":\"abc\"}");
		call("POST", "/api-gateway-auth-relation-resource/add", "{\"authuid\":\"" + authuid + "\",\"apiuid\":\"" + apiuid + "\",\"activate\":\"1\",\"seq\":1}");
		assertEquals(authuid, ok(TestWebService.call("GET", "/4100/api-gateway-auth-relation-resource/visit-by-api/" + apiuid, null, token))
				.get(0).get("authuid").asText());
		// one pair is linked once
		assertNotEquals(200, TestWebService.call("POST", "/4100/api-gateway-auth-relation-resource/add",
				"{\"authuid\":\"" + authuid + "\",\"apiuid\":\"" + apiuid + "\",\"activate\":\"1\",\"seq\":2}", token).statusCode());

		String brokeruid = StreamBrokerTest.broker();
		// The action links the API to the shared broker; once it is added, a publish record with
		// status P is expected for the API, along with exactly one action.
		call("POST", "/api-gateway-action-resource/add", "{\"apiuid\":\"" + apiuid + "\",\"brokeruid\":\"" + brokeruid
				+ "\",\"action\":\"PUBLISH\",\"retry\":1,\"retrycount\":0,\"retryinterval\":10}");
		JsonNode published = ok(TestWebService.call("GET", "/4100/api-gateway-publish-resource/visit-by-api/" + apiuid, null, token));
		assertEquals("P", published.get(0).get("publishstatus").asText());
		assertEquals(1, ok(TestWebService.call("GET", "/4100/api-gateway-action-resource/visit-by-api/" + apiuid, null, token)).size());

		// Statistics are keyed by API and broker, and the total call count read back must be the
		// one sent.
		call("POST", "/api-gateway-statistic-resource/add", "{\"apiuid\":\"" + apiuid + "\",\"brokeruid\":\"" + brokeruid
				+ "\",\"callcount\":3,\"totalcallcount\":3,\"avgtime\":5,\"mintime\":2,\"maxtime\":9}");
		assertEquals(3, ok(TestWebService.call("GET", "/4100/api-gateway-statistic-resource/visit/" + apiuid + "/" + brokeruid, null, token))
				.get("totalcallcount").asInt());

		// a published API stays
		HttpResponse<String> remove = TestWebService.call("DELETE", "/4100/api-gateway-api-resource/remove/" + apiuid, null, token);
		assertTrue(remove.body().contains("published"), remove.body());
		assertEquals(apiuid, ok(TestWebService.call("GET", "/4100/api-gateway-api-resource/visit/" + apiuid, null, token)).get("apiuid").asText());
	}

	@Test
	void ftpUserWithDirectoriesIpsAndReceiveLogs() throws Exception {
		String token = TestWebService.token();
		// nanoTime keeps the account unique across runs, and the add call answers with the account
		// itself.
		String account = "ftp" + System.nanoTime();
		assertEquals(account, call("POST", "/file-gateway-user-resource/add-file-gateway-user", "{\"useruid\":\"\",\"useraccount\":\"" + account
				+ "\",\"userpassword\":\"secret\",\"homedirectory\":\"/data\",\"enableflag\":\"1\",\"writepermission\":\"1\",\"idletime\":300,"
				+ "\"uploadrate\":0,\"downloadrate\":0,\"maxloginnumber\":5,\"maxloginperip\":2}"));
		// A second user with the same account must be refused.
		assertNotEquals(200, TestWebService.call("POST", "/4100/file-gateway-user-resource/add-file-gateway-user",
				"{\"useraccount\":\"" + account + "\",\"userpassword\":\"other\"}", token).statusCode());
		String useruid = null;
		// useruid stays null if the account is missing from the list, and the length check below
		// then fails with an exception instead of an assertion.
		for (JsonNode user : ok(TestWebService.call("GET", "/4100/file-gateway-user-resource/visit-all-file-gateway-users", null, token))) {
			if (account.equals(user.get("useraccount").asText())) {
				useruid = user.get("useruid").asText();
				// the password is stored salted and hashed
				assertNotEquals("secret", user.get("userpassword").asText());
			}
		}
		// 36 is the length of a UUID in its usual text form.
		assertEquals(36, useruid.length());

		call("POST", "/file-gateway-user-dir-resource/add-file-gateway-user-dir", "{\"useruid\":\"" + useruid + "\",\"accessdir\":\"/data/in\"}");
		call("POST", "/file-gateway-user-ip-resource/add-file-gateway-user-ip", "{\"useruid\":\"" + useruid + "\",\"accessip\":\"127.0.0.1\"}");
		assertEquals("/data/in", ok(TestWebService.call("GET", "/4100/file-gateway-user-dir-resource/visit-file-gateway-user-dir-by-user/" + useruid,
				null, token)).get(0).get("accessdir").asText());
		assertEquals("127.0.0.1", ok(TestWebService.call("GET", "/4100/file-gateway-user-ip-resource/visit-file-gateway-user-ip-by-user/" + useruid,
				null, token)).get(0).get("accessip").asText());
		// A second directory with a unique name, so the lookup by directory returns this user's
		// row first.
		String dir = "in" + System.nanoTime();
		call("POST", "/file-gateway-user-dir-resource/add-file-gateway-user-dir", "{\"useruid\":\"" + useruid + "\",\"accessdir\":\"" + dir + "\"}");
		assertEquals(useruid, ok(TestWebService.call("GET", "/4100/file-gateway-user-dir-resource/visit-file-gateway-user-dir-by-dir/" + dir,
				null, token)).get(0).get("useruid").asText());
		assertTrue(ok(TestWebService.call("GET", "/4100/file-gateway-user-ip-resource/visit-file-gateway-user-ip-by-ip/127.0.0.1",
				null, token)).toString().contains(useruid));

		// the file gateway server logs each file it receives
		String file = "in-" + System.nanoTime() + ".csv";
		try (Connection con = TestDatabase.connect();
				PreparedStatement ps = con.prepareStatement("INSERT INTO streamjob.filereceivelog (filename, filesize, receiveip, receivepath) VALUES (?, 42, '127.0.0.1', '/data/in')")) {
			ps.setString(1, file);
			ps.executeUpdate();
		}
		// The log row is found by its unique file name and must carry the size given in the
		// insert.
		JsonNode logs = ok(TestWebService.call("GET", "/4100/file-gateway-receive-log-resource/visit-by-filename/" + file, null, token));
		assertEquals(42, logs.get(0).get("filesize").asLong());
	}
}
