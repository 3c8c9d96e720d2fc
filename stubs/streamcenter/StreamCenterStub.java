// Stand-in for the Stream Center (monitor API) server, which the tree does not hold. It answers the
// REST calls that t.streamjob.lib.impl.StreamCenterConsumerImpl makes: a connection test, its
// environment, and performance figures, which it samples from its own JVM (it monitors no broker,
// so the per-broker and per-job lists are empty).
// Run: java stubs/streamcenter/StreamCenterStub.java PORT
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.lang.management.ManagementFactory;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

public class StreamCenterStub {

    public static void main(String[] args) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.createContext("/monitorapi/", StreamCenterStub::handle);
        server.start();
        System.out.println("Stream center stand-in listening on " + args[0]);
    }

    private static void handle(HttpExchange ex) throws IOException {
        ex.getRequestBody().readAllBytes();
        String path = ex.getRequestURI().getPath();
        String out;
        if (path.endsWith("/streamcenter/test-connection")) {
            out = "true";
        } else if (path.endsWith("/streamcenter/get-environment")) {
            out = "{\"java.version\":\"" + System.getProperty("java.version") + "\",\"os.name\":\""
                    + System.getProperty("os.name") + "\"}";
        } else if (path.endsWith("/streamperformance/get-current-performance")) {
            out = sample();
        } else if (path.contains("/streamperformance/")) {
            out = "[" + sample() + "]";
        } else {
            out = "[]";
        }
        byte[] body = out.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().add("Content-Type", "application/json");
        ex.sendResponseHeaders(200, body.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(body);
        }
    }

    private static String sample() {
        Runtime rt = Runtime.getRuntime();
        return "{\"time\":" + System.currentTimeMillis() + ",\"load\":"
                + ManagementFactory.getOperatingSystemMXBean().getSystemLoadAverage() + ",\"freememory\":"
                + rt.freeMemory() + ",\"totalmemory\":" + rt.totalMemory() + "}";
    }
}
