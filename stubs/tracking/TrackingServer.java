/*
 * Stand-in for the app's tracking server, which can't be had here: it listens on this machine,
 * records and prints the JSON body of each POST and answers 200.
 * Run: java -cp target/classes tracking.TrackingServer [port]   (port 8089 unless told)
 */
package tracking;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

public class TrackingServer {

    public final BlockingQueue<String> posted = new LinkedBlockingQueue<>();
    private final HttpServer server;

    public TrackingServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/", exchange -> {
            if ("POST".equals(exchange.getRequestMethod())) {
                String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                System.out.println(body);
                posted.add(body);
            }
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        new TrackingServer(args.length > 0 ? Integer.parseInt(args[0]) : 8089);
    }
}
