// Stands in for the vendor's web server, an outside host that the IDE asks for updates and posts
// support and sales requests to. On 127.0.0.1 it answers /updates.xml with the update descriptor
// from a file and records every request posted below /request/ with its form data. Point
// -Dinstall4j.updateUrl at getUpdateUrl() and -Dinstall4j.requestServer at getRequestUrl().
// Run: java standin.VendorServer UPDATES-FILE [port]; it prints the requests as they come.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.Closeable;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Answers every request below /request/, of any method, with 200 and the text OK and acts on none
 * of them; the update descriptor is read from its file anew for each request, so edits show at
 * once.
 */
public class VendorServer implements Closeable {
    private final HttpServer server;
    private final List<String> requests = new CopyOnWriteArrayList<>();

    public VendorServer(Path updatesFile, int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/updates.xml", exchange -> reply(exchange, Files.readAllBytes(updatesFile)));
        server.createContext("/request/", exchange -> {
            String request = exchange.getRequestURI().getPath() + "?" + new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
            requests.add(request);
            System.out.println(request);
            reply(exchange, "OK".getBytes(StandardCharsets.US_ASCII));
        });
        server.start();
    }

    public String getUpdateUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/updates.xml";
    }

    public String getRequestUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/request";
    }

    /**
     * The requests received so far, each as its path, a question mark and the posted form data.
     */
    public List<String> getRequests() {
        return requests;
    }

    private static void reply(HttpExchange exchange, byte[] body) throws IOException {
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    @Override
    public void close() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException, InterruptedException {
        VendorServer server = new VendorServer(Path.of(args[0]), args.length > 1 ? Integer.parseInt(args[1]) : 0);
        System.out.println("Update descriptor at " + server.getUpdateUrl() + ", requests to " + server.getRequestUrl());
        Thread.currentThread().join();
    }
}
