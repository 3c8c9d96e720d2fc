package com.lanmeren.trinity;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.Base64;
import java.util.UUID;

/**
 * The web service that the tests call: started once per test JVM through
 * {@code ServiceController -start}, from 001_com/src/main so that it reads
 * resources/cfg/webapi.conf, against the database that TRINITY_DB names.
 */
public final class TestWebService {

	public static final int CONTROL_PORT = 18090;
	public static final String BASE_URL = "http://127.0.0.1:" + TestDatabase.env("TRINITY_HTTP_PORT", "18081");

	/** The client and the user that sql/10-login.sql ships. */
	public static final String CLIENT_ID = "7d1b6e2c-4f0a-4c8e-9b35-2a6f1d0e8c47";
	public static final String USER = "admin";
	public static final String PASSWORD = "Admin#1234";

	private static final HttpClient CLIENT = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(10)).build();
	private static final Path MODULE = Paths.get("").toAbsolutePath();

	private static Process process;
	private static String token;

	private TestWebService() {
	}

	/** Runs ServiceController with args in a JVM of its own, as the start script would. */
	public static Process launch(String log, String... args) throws IOException {
		String cp = TestProcesses.classPath();
		String[] command = new String[args.length + 5];
		command[0] = Paths.get(System.getProperty("java.home"), "bin", "java").toString();
		command[1] = "@resources/cfg/jvm.options";
		command[2] = "-cp";
		command[3] = cp;
		command[4] = ServiceController.class.getName();
		System.arraycopy(args, 0, command, 5, args.length);
		ProcessBuilder builder = new ProcessBuilder(command).directory(MODULE.resolve("src/main").toFile());
		// the user-administration tests create their plain user through TrinityUserExResource
		builder.environment().put("TRINITY_ENABLE_CREATE_USER", "true");
		return builder.redirectErrorStream(true).redirectOutput(MODULE.resolve("target/" + log).toFile()).start();
	}

	public static synchronized void start() throws Exception {
		if (process != null && process.isAlive()) {
			return;
		}
		process = launch("webservice.log", "-start", String.valueOf(CONTROL_PORT));
		Runtime.getRuntime().addShutdownHook(new Thread(TestWebService::stop));
		awaitAlive(process);
	}

	/** Waits until the service answers is-alive, failing when its process ends first. */
	public static void awaitAlive(Process p) throws Exception {
		long end = System.currentTimeMillis() + 300_000;
		while (System.currentTimeMillis() < end) {
			if (!p.isAlive()) {
				throw new IllegalStateException("The web service ended with " + p.exitValue() + "; see target/*.log");
			}
			try {
				if (call("GET", "/4100/instance-resource/is-alive", null, null).statusCode() == 200) {
					return;
				}
			} catch (IOException e) {
				// not listening yet
			}
			Thread.sleep(1000);
		}
		throw new IllegalStateException("The web service did not answer in time; see target/*.log");
	}

	/** Takes over a service that another command (such as -restart) started. */
	public static synchronized void adopt(Process p) {
		process = p;
		token = null;
	}

	public static synchronized void stop() {
		if (process != null && process.isAlive()) {
			try {
				launch("webservice-stop.log", "-stop", String.valueOf(CONTROL_PORT)).waitFor();
			} catch (Exception e) {
				process.destroy();
			}
		}
	}

	/** A Bearer token of the shipped user, logged in once. */
	public static synchronized String token() throws Exception {
		start();
		if (token == null) {
			String body = "{\"client_id\":\"" + CLIENT_ID + "\",\"grant_type\":\"password\",\"username\":\"" + USER
					+ "\",\"password\":\"" + Base64.getEncoder().encodeToString(PASSWORD.getBytes(StandardCharsets.UTF_8)) + "\"}";
			HttpResponse<String> response = call("POST", "/login", body, null);
			String header = response.headers().firstValue("Authorization").orElseThrow(
					() -> new IllegalStateException("Login failed: " + response.statusCode() + " " + response.body()));
			token = header.substring("Bearer ".length());
		}
		return token;
	}

	public static HttpResponse<String> call(String method, String path, String body, String token)
			throws IOException, InterruptedException {
		HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(BASE_URL + path))
				.timeout(Duration.ofSeconds(120)).header("Accept", "application/json")
				.method(method, body == null ? HttpRequest.BodyPublishers.noBody()
						: HttpRequest.BodyPublishers.ofString(body, StandardCharsets.UTF_8));
		if (body != null) {
			request.header("Content-Type", "application/json");
		}
		if (token != null) {
			request.header("Authorization", "Bearer " + token);
		}
		return CLIENT.send(request.build(), HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
	}

	/** A call as the shipped user. */
	public static HttpResponse<String> call(String method, String path, String body) throws Exception {
		return call(method, path, body, token());
	}

	/** A call as the shipped user that must answer 200. */
	public static HttpResponse<String> callOk(String method, String path, String body) throws Exception {
		HttpResponse<String> response = call(method, path, body);
		assertEquals(200, response.statusCode(), path + ": " + response.body());
		return response;
	}

	/** The body of a 200 answer; a plain string answer may come quoted. */
	public static String ok(HttpResponse<String> response) {
		assertEquals(200, response.statusCode(), response.body());
		String body = response.body();
		return body.length() > 1 && body.startsWith("\"") && body.endsWith("\"") ? body.substring(1, body.length() - 1) : body;
	}

	/** Uploads content as the part "file" of a multipart form, as the shipped user. */
	public static HttpResponse<String> upload(String path, String filename, String contentType, byte[] content)
			throws Exception {
		String boundary = "b" + UUID.randomUUID();
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		body.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"file\"; filename=\"" + filename + "\"\r\n"
				+ "Content-Type: " + contentType + "\r\n\r\n").getBytes(StandardCharsets.UTF_8));
		body.write(content);
		body.write(("\r\n--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
		return HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(BASE_URL + path))
				.header("Authorization", "Bearer " + token())
				.header("Content-Type", "multipart/form-data; boundary=" + boundary)
				.POST(HttpRequest.BodyPublishers.ofByteArray(body.toByteArray())).build(), HttpResponse.BodyHandlers.ofString());
	}
}
