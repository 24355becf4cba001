/*
 * Runs HttpUtils against a local HttpServer that echoes the request path and raw body as JSON and
 * answers 404 for /gone. Each request records its CallBack events in a list. assertOutcome waits
 * for a second entry, checks that the list is exactly start plus one outcome, and clears it for
 * the next request.
 */
package com.velvifen.android.utils;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;

import com.sun.net.httpserver.HttpServer;
import com.velvifen.android.AppTest;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class HttpUtilsTest extends AppTest {

    private HttpServer server;
    private String base;

    @Before
    public void serve() throws IOException {
        // Port 0 lets the system pick a free port; base reads the chosen port back after binding.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            String path = ex.getRequestURI().getPath();
            byte[] body = ("{\"status\":\"200\",\"path\":\"" + path + "\",\"form\":\""
                    + new String(ex.getRequestBody().readAllBytes(), UTF_8) + "\"}").getBytes(UTF_8);
            // /gone still gets a JSON body, so the null outcome there comes from the status code
            // alone.
            ex.sendResponseHeaders(path.equals("/gone") ? 404 : 200, body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void stop() {
        server.stop(0);
    }

    /** onStart comes at once, then exactly one of: a JSON object as a map, null for a non-200 answer, a timeout when unreachable. */
    @Test
    public void startThenExactlyOneOutcome() throws IOException {
        List<NameValuePair> form = List.of(new BasicNameValuePair("content", "ok"));
        List<String> calls = new ArrayList<>();
        HttpUtils.httpGet(base + "/message/list", record(calls));
        // This is checked before any waiting, so onStart must already be recorded when httpGet
        // returns.
        assertEquals(List.of("start"), calls);
        assertOutcome(calls, "finish {status=200, path=/message/list, form=}");

        HttpUtils.httpPost(base + "/message/send", form, record(calls));
        // The urlencoded POST body arrives as content=ok and is echoed back in form.
        assertOutcome(calls, "finish {status=200, path=/message/send, form=content=ok}");

        HttpUtils.httpGet(base + "/gone", record(calls));
        assertOutcome(calls, "finish null");
        HttpUtils.httpPost(base + "/gone", form, record(calls));
        assertOutcome(calls, "finish null");

        int closed;
        // Binding port 0 and then closing the socket yields a port where nothing listens; for it
        // the test expects timeout rather than netError.
        try (ServerSocket socket = new ServerSocket(0, 1, server.getAddress().getAddress())) {
            closed = socket.getLocalPort();
        }
        HttpUtils.httpGet("http://127.0.0.1:" + closed + "/message/list", record(calls));
        assertOutcome(calls, "timeout");
    }

    private static void assertOutcome(List<String> calls, String outcome) {
        // The wait is for more than one entry, so the exact compare also catches a second outcome
        // that has arrived by then.
        until(() -> calls.size() > 1);
        assertEquals(List.of("start", outcome), calls);
        calls.clear();
    }

    private static HttpUtils.CallBack record(List<String> calls) {
        return new HttpUtils.CallBack() {
            public void onStart() {
                calls.add("start");
            }

            public void onNetError() {
                calls.add("netError");
            }

            public void onTimeOut() {
                calls.add("timeout");
            }

            public void onFinish(Map<String, Object> map) {
                calls.add("finish " + map);
            }
        };
    }
}
