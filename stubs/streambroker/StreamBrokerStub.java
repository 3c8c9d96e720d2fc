// Stand-in for the Stream Broker server, which the tree does not hold. It answers the REST calls
// that t.streamjob.lib.impl.StreamBrokerConsumerImpl makes, keeping the published jobs and APIs
// and the state of each job in memory. It runs no stream job.
// Run: java stubs/streambroker/StreamBrokerStub.java PORT
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StreamBrokerStub {

    private static final Pattern UUID_PROP = Pattern.compile("name=\"uuid\"[^>]*value=\"([^\"]*)\"");
    private static final Pattern JSON_STRING = Pattern.compile("\"(\\w+)\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"");

    // jobuid -> published job XML, jobuid -> state, apiuid -> published API info
    private static final Map<String, String> JOBS = new ConcurrentHashMap<>();
    private static final Map<String, String> STATES = new ConcurrentHashMap<>();
    private static final Map<String, String> APIS = new ConcurrentHashMap<>();

    public static void main(String[] args) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.createContext("/streambroker/", StreamBrokerStub::handle);
        server.start();
        System.out.println("Stream broker stand-in listening on " + args[0]);
    }

    private static void handle(HttpExchange ex) throws IOException {
        Map<String, String> in = params(ex);
        String path = ex.getRequestURI().getPath().substring("/streambroker".length());
        String job = in.containsKey("uuid") ? in.get("uuid") : in.get("jobuid");
        String out;
        switch (path) {
            case "/test-connection":
                out = "true";
                break;
            case "/test-connection-with-info":
                out = "true";
                break;
            case "/check-elk-enabled":
                out = "false";
                break;
            case "/get-environment":
                out = "{\"java.version\":\"" + System.getProperty("java.version") + "\",\"os.name\":\""
                        + System.getProperty("os.name") + "\",\"jobs\":" + JOBS.size() + "}";
                break;
            case "/get-performance":
                Runtime rt = Runtime.getRuntime();
                out = "{\"freememory\":" + rt.freeMemory() + ",\"totalmemory\":" + rt.totalMemory() + ",\"maxmemory\":"
                        + rt.maxMemory() + "}";
                break;
            case "/streamjob/publish": {
                String xml = in.getOrDefault("xml", "");
                Matcher m = UUID_PROP.matcher(xml);
                if (!m.find()) {
                    out = null;
                    break;
                }
                JOBS.put(m.group(1), xml);
                STATES.putIfAbsent(m.group(1), "S");
                out = "true";
                break;
            }
            case "/streamjob/unpublish":
                out = String.valueOf(job != null && JOBS.remove(job) != null && STATES.remove(job) != null);
                break;
            case "/streamjob/register":
            case "/streamjob/start":
                out = setState(job, "R");
                break;
            case "/streamjob/stop":
            case "/streamjob/unregister":
            case "/streamjob/kill":
                out = setState(job, "S");
                break;
            case "/streamjob/suspend":
                out = setState(job, "P");
                break;
            case "/streamjob/resume":
                out = setState(job, "R");
                break;
            case "/streamjob/register-all":
            case "/streamjob/register-all-active":
            case "/streamjob/start-all":
            case "/streamjob/start-all-active":
            case "/streamjob/resume-all":
                STATES.replaceAll((k, v) -> "R");
                out = "true";
                break;
            case "/streamjob/stop-all":
            case "/streamjob/stop-all-active":
            case "/streamjob/unregister-all":
            case "/streamjob/unregister-all-active":
            case "/kill-all":
                STATES.replaceAll((k, v) -> "S");
                out = "true";
                break;
            case "/streamjob/suspend-all":
                STATES.replaceAll((k, v) -> "P");
                out = "true";
                break;
            case "/load-all-xml":
                out = "true";
                break;
            case "/streamjob/get-all":
                out = jobsJson(null);
                break;
            case "/streamjob/get-by-job":
                out = jobsJson(job);
                break;
            case "/apigateway/publish":
                String api = in.get("apiuid");
                if (api == null) {
                    Matcher m = Pattern.compile("\"apiuid\"\\s*:\\s*\"([^\"]+)\"").matcher(in.getOrDefault("info", ""));
                    api = m.find() ? m.group(1) : null;
                }
                if (api == null) {
                    out = null;
                    break;
                }
                APIS.put(api, in.getOrDefault("info", ""));
                out = "true";
                break;
            case "/apigateway/unpublish":
                out = String.valueOf(in.get("apiuid") != null && APIS.remove(in.get("apiuid")) != null);
                break;
            case "/apigateway/get-all":
                out = "[" + String.join(",", APIS.values()) + "]";
                break;
            case "/apigateway/get-by-api":
                out = APIS.getOrDefault(in.get("apiuid"), "{}");
                break;
            default:
                // logs, statistics, crawler captures, time wheel: this stand-in records none
                out = path.contains("log") || path.contains("captures") ? "[]" : "{}";
        }
        byte[] body = (out == null ? "unknown stream job" : out).getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().add("Content-Type", "application/json");
        ex.sendResponseHeaders(out == null ? 400 : 200, body.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(body);
        }
    }

    private static String setState(String job, String state) {
        if (job == null || !JOBS.containsKey(job)) {
            return null;
        }
        STATES.put(job, state);
        return "true";
    }

    private static String jobsJson(String only) {
        StringBuilder sb = new StringBuilder("[");
        for (Map.Entry<String, String> e : STATES.entrySet()) {
            if (only != null && !only.equals(e.getKey())) {
                continue;
            }
            sb.append(sb.length() > 1 ? "," : "").append("{\"uuid\":\"").append(e.getKey()).append("\",\"status\":\"")
                    .append(e.getValue()).append("\"}");
        }
        return sb.append("]").toString();
    }

    // query parameters and the string members of a JSON body, in one map
    private static Map<String, String> params(HttpExchange ex) throws IOException {
        Map<String, String> map = new LinkedHashMap<>();
        String query = ex.getRequestURI().getRawQuery();
        if (query != null) {
            for (String pair : query.split("&")) {
                int i = pair.indexOf('=');
                if (i > 0) {
                    map.put(URLDecoder.decode(pair.substring(0, i), StandardCharsets.UTF_8),
                            URLDecoder.decode(pair.substring(i + 1), StandardCharsets.UTF_8));
                }
            }
        }
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        Matcher m = JSON_STRING.matcher(body);
        while (m.find()) {
            map.put(m.group(1), unescape(m.group(2)));
        }
        return map;
    }

    private static String unescape(String s) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c != '\\' || i + 1 >= s.length()) {
                sb.append(c);
                continue;
            }
            char n = s.charAt(++i);
            switch (n) {
                case 'n': sb.append('\n'); break;
                case 't': sb.append('\t'); break;
                case 'r': sb.append('\r'); break;
                case 'u': sb.append((char) Integer.parseInt(s.substring(i + 1, i + 5), 16)); i += 4; break;
                default: sb.append(n);
            }
        }
        return sb.toString();
    }
}
