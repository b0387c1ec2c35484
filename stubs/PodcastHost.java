// Stand-in for the podcast's web host: serves the files under stubs/podcast/ at /podcast/ on this
// machine. Run from the project folder: java stubs/PodcastHost.java [port], port 8098 by default.
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

public class PodcastHost {
    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8098;
        Path folder = Paths.get("stubs", "podcast").toAbsolutePath().normalize();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/podcast/", exchange -> {
            Path file = folder.resolve(exchange.getRequestURI().getPath().substring("/podcast/".length())).normalize();
            byte[] body;
            if (!file.startsWith(folder) || !Files.isRegularFile(file)) {
                exchange.sendResponseHeaders(404, -1);
                exchange.close();
                return;
            }
            body = Files.readAllBytes(file);
            String name = file.getFileName().toString();
            if (name.endsWith(".xml")) {
                // The feed names this host as localhost:8098; it is served with the address asked for.
                String host = exchange.getRequestHeaders().getFirst("Host");
                body = new String(body, StandardCharsets.UTF_8).replace("localhost:8098", host)
                        .getBytes(StandardCharsets.UTF_8);
            }
            exchange.getResponseHeaders().set("Content-Type", name.endsWith(".xml") ? "application/rss+xml" : "audio/wav");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        System.out.println("Podcast host on http://localhost:" + port + "/podcast/feed.xml");
    }
}
