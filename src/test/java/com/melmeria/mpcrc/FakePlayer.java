package com.melmeria.mpcrc;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import io.paperdb.Paper;

/**
 * Test helper: a local HTTP server in the player's place that records each request ("path?query")
 * and answers with the page set for "path?query" or for the path, else "OK".
 */
class FakePlayer implements AutoCloseable {

    final List<String> requests = Collections.synchronizedList(new ArrayList<>());
    private final Map<String, byte[]> pages = new ConcurrentHashMap<>();
    private final HttpServer server;
    /** The status of every answer. */
    volatile int status = 200;
    /** How many of the next answers fail with 500 before status holds again. */
    final AtomicInteger failures = new AtomicInteger();

    FakePlayer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getRawPath();
            String query = exchange.getRequestURI().getRawQuery();
            String request = path + (query == null ? "" : "?" + query);
            requests.add(request);
            byte[] body = pages.getOrDefault(request, pages.getOrDefault(path, "OK".getBytes(StandardCharsets.UTF_8)));
            exchange.sendResponseHeaders(failures.getAndDecrement() > 0 ? 500 : status, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
    }

    String port() {
        return String.valueOf(server.getAddress().getPort());
    }

    void page(String request, String body) {
        pages.put(request, body.getBytes(StandardCharsets.UTF_8));
    }

    void page(String request, byte[] body) {
        pages.put(request, body);
    }

    /** The player's variables page with the given state, file, positions and volume. */
    void variables(int state, String path, int position, int duration, int volume, int muted) {
        page("/variables.html", "<html><body><p id=\"file\">x</p><p id=\"filepath\">" + path + "</p>"
                + "<p id=\"state\">" + state + "</p><p id=\"position\">" + position + "</p>"
                + "<p id=\"positionstring\">" + Utils.millisToTime(position) + "</p>"
                + "<p id=\"duration\">" + duration + "</p><p id=\"durationstring\">" + Utils.millisToTime(duration) + "</p>"
                + "<p id=\"volumelevel\">" + volume + "</p><p id=\"muted\">" + muted + "</p></body></html>");
    }

    boolean received(String request) {
        return requests.contains(request);
    }

    /** Makes this player the current server, as the server list stores it. */
    void useAsCurrentServer() {
        Paper.book().write("tag_book_current", new ServerInfo("test", "127.0.0.1", port()));
    }

    @Override
    public void close() {
        server.stop(0);
    }

    /** Runs the main looper, moving its clock on, until the condition holds; fails after 10 s. */
    static void idleUntil(BooleanSupplier condition) {
        long deadline = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline)
                throw new AssertionError("condition not met in time");
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /** Paper caches its books, with the files folder of an earlier test's application, statically. */
    static void resetPaper() throws Exception {
        Field books = Paper.class.getDeclaredField("mBookMap");
        books.setAccessible(true);
        ((Map<?, ?>) books.get(null)).clear();
        Paper.init(RuntimeEnvironment.getApplication());
        ServerInfo.selectedPosition = -1;
    }
}
