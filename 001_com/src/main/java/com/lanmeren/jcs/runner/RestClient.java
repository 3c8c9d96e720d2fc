/*
 * Reads the step's JSON settings, builds one java.net.http request from them, sends it, and
 * reports the outcome through standard output and the exit code. Settings that are missing or JSON
 * null read as empty strings, so each optional feature is skipped when absent. The chosen charset
 * encodes the parameters and body and decodes a printed response.
 */
package com.lanmeren.jcs.runner;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.UUID;

import javax.net.ssl.SSLContext;

/**
 * bin/restclient.jar, which RunnerRestClient starts for a rest client step:
 * <pre>java -Dfile.encoding=ENC [RESTCLIENT_JVM_ARG] -jar bin/restclient.jar -config FILE.json -debug</pre>
 * FILE.json holds the step's rest attributes: timeout (seconds), encoding, action (the HTTP
 * method), url, the headers User-Agent, Accept and Accept-Encoding ("1:value" sends value),
 * body_type (raw: body_rawcontent of body_rawtype; x-www-form-urlencoded or form-data:
 * body_param), response_printout and response_save ("1") with response_savefilepath, the arrays
 * query_param, header_param and body_param ("name=value"), and protocol (the TLS protocol, if
 * set). Prints the response status, and the response when response_printout says so; exits 1
 * when the request fails or is answered with an HTTP error.
 */
public class RestClient {

	public static void main(String[] args) throws Exception {
		String config = null;
		boolean debug = false;
		for (int i = 0; i < args.length; i++) {
			// -config takes the next argument as the settings path, and a later -config overrides
			// an earlier one.
			if ("-config".equals(args[i]) && i + 1 < args.length)
				config = args[i + 1];
			debug |= "-debug".equals(args[i]);
		}
		// The settings file is read in the platform default charset, not in the encoding it names.
		JsonObject json = JsonParser.parseString(Files.readString(Paths.get(config), Charset.defaultCharset())).getAsJsonObject();
		String encoding = value(json, "encoding");
		Charset charset = Charset.forName(encoding.isEmpty() ? "UTF-8" : encoding);
		try {
			HttpClient.Builder client = HttpClient.newBuilder().followRedirects(HttpClient.Redirect.NORMAL);
			// A named protocol gets an SSLContext with the default key managers, trust managers
			// and random source; otherwise the client's default context is used.
			if (!value(json, "protocol").isEmpty()) {
				SSLContext ssl = SSLContext.getInstance(value(json, "protocol"));
				ssl.init(null, null, null);
				client.sslContext(ssl);
			}
			String query = params(json, "query_param", charset);
			String url = value(json, "url");
			url += query.isEmpty() ? "" : (url.contains("?") ? "&" : "?") + query;
			HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(url));
			if (!value(json, "timeout").isEmpty())
				request.timeout(Duration.ofSeconds(Long.parseLong(value(json, "timeout"))));
			for (String header : new String[] { "User-Agent", "Accept", "Accept-Encoding" }) {
				String sent = value(json, "header_" + header);
				// Only a value marked "1:" is sent, so "1:text/html" sends Accept: text/html,
				// while any other value leaves the client's default.
				if (sent.startsWith("1:"))
					request.header(header, sent.substring(2));
			}
			for (String param : list(json, "header_param")) {
				// Splitting at the first "=" keeps any later ones in the value, so "X-Q=a=b" sends
				// header X-Q with value a=b.
				String[] nv = param.split("=", 2);
				request.header(nv[0], nv.length > 1 ? nv[1] : "");
			}
			String body = "";
			String type = value(json, "body_type");
			if (type.equalsIgnoreCase("raw")) {
				body = value(json, "body_rawcontent");
				String raw = value(json, "body_rawtype").toLowerCase();
				// json and xml map to application/json or application/xml, html to text/html, and
				// any other raw type to text/plain, each with the charset.
				request.header("Content-Type", (raw.equals("json") || raw.equals("xml") ? "application/" + raw
						: raw.equals("html") ? "text/html" : "text/plain") + "; charset=" + charset.name());
			} else if (type.equalsIgnoreCase("x-www-form-urlencoded")) {
				body = params(json, "body_param", charset);
				request.header("Content-Type", "application/x-www-form-urlencoded; charset=" + charset.name());
			} else if (type.equalsIgnoreCase("form-data")) {
				// A random UUID serves as the multipart boundary; each pair becomes one part, and
				// a closing delimiter ends the body.
				String boundary = UUID.randomUUID().toString();
				StringBuilder parts = new StringBuilder();
				for (String param : list(json, "body_param")) {
					String[] nv = param.split("=", 2);
					parts.append("--").append(boundary).append("\r\nContent-Disposition: form-data; name=\"").append(nv[0])
							.append("\"\r\n\r\n").append(nv.length > 1 ? nv[1] : "").append("\r\n");
				}
				body = parts.append("--").append(boundary).append("--\r\n").toString();
				request.header("Content-Type", "multipart/form-data; boundary=" + boundary);
			}
			// An empty body is sent as no body, even for POST or PUT.
			String action = value(json, "action").toUpperCase();
			request.method(action,
					body.isEmpty() ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(body, charset));
			if (debug)
				System.out.println(action + " " + url);
			HttpResponse<byte[]> response = client.build().send(request.build(), HttpResponse.BodyHandlers.ofByteArray());
			System.out.println("HTTP status " + response.statusCode());
			if ("1".equals(value(json, "response_printout")))
				System.out.println(new String(response.body(), charset));
			if ("1".equals(value(json, "response_save")))
				Files.write(Paths.get(value(json, "response_savefilepath")), response.body());
			// Statuses of 400 and above end the process with 1, after the status, any printed
			// response and any saved file; redirects are followed first.
			if (response.statusCode() >= 400)
				System.exit(1);
		} catch (Exception e) {
			// Any failure, such as a bad URL, a timeout or an unknown protocol, exits with 1 after
			// this line.
			System.out.println("Request failed: " + e);
			System.exit(1);
		}
	}

	private static String value(JsonObject json, String name) {
		return json.has(name) && !json.get(name).isJsonNull() ? json.get(name).getAsString() : "";
	}

	private static String[] list(JsonObject json, String name) {
		// A missing array gives an empty list, and each element must be a JSON primitive that can
		// be read as a string.
		JsonArray array = json.has(name) ? json.getAsJsonArray(name) : new JsonArray();
		String[] list = new String[array.size()];
		for (int i = 0; i < list.length; i++)
			list[i] = array.get(i).getAsString();
		return list;
	}

	/** The "name=value" entries of the array, URL-encoded and joined with "&". */
	private static String params(JsonObject json, String name, Charset charset) {
		StringBuilder query = new StringBuilder();
		for (String param : list(json, name)) {
			String[] nv = param.split("=", 2);
			// With UTF-8, ["q=a b", "x"] gives "q=a+b&x=".
			query.append(query.length() > 0 ? "&" : "").append(URLEncoder.encode(nv[0], charset)).append("=")
					.append(URLEncoder.encode(nv.length > 1 ? nv[1] : "", charset));
		}
		return query.toString();
	}
}
