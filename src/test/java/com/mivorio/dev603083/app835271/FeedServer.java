package com.mivorio.dev603083.app835271;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** The podcast's host for tests: the stand-in's feed and episodes, on the port the track list names. */
class FeedServer {
    /** Serve a feed that is not RSS. */
    volatile boolean malformed;
    /** Hold every answer back until released. */
    volatile boolean hold;
    final CountDownLatch release = new CountDownLatch(1);
    final CountDownLatch requested = new CountDownLatch(1);
    private final HttpServer server;

    FeedServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 8098), 0);
        server.createContext("/podcast/", exchange -> {
            String name = exchange.getRequestURI().getPath().substring("/podcast/".length());
            byte[] body = Files.readAllBytes(Paths.get("stubs", "podcast", name));
            // Counted down before any holding, so a test that awaits requested knows a fetch is
            // under way while its answer is still held back.
            requested.countDown();
            if (hold) {
                try {
                    release.await(10, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    throw new IOException(e);
                }
            }
            if (name.endsWith(".xml") && malformed) {
                body = "<html><body>Moved</body></html>".getBytes();
            }
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
    }

    static String episode(int number) {
        return "http://localhost:8098/podcast/episode" + number + ".wav";
    }

    void stop() {
        // Released first so that a handler waiting under hold returns and does not stall the
        // shutdown.
        release.countDown();
        server.stop(0);
    }
}
