// Stand-in for the floating license server, an outside host that LicenseClient asks for a license.
// It listens on 127.0.0.1 at the given port (0 picks a free one) and refuses every request.
package com.welneria.licenseserver;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

public class RefusingLicenseServer implements Closeable {
    private static final int REFUSED_CODE = -11;

    private final ServerSocket serverSocket;

    public RefusingLicenseServer(int port) throws IOException {
        serverSocket = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        Thread thread = new Thread(this::serve, "license server stand-in");
        thread.setDaemon(true);
        thread.start();
    }

    public int getPort() {
        return serverSocket.getLocalPort();
    }

    private void serve() {
        while (!serverSocket.isClosed()) {
            try (Socket socket = serverSocket.accept()) {
                new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8)).readLine();
                new PrintWriter(socket.getOutputStream(), true, StandardCharsets.UTF_8).println("REFUSED " + REFUSED_CODE);
            } catch (IOException e) {
                // closed, or the client went away
            }
        }
    }

    @Override
    public void close() throws IOException {
        serverSocket.close();
    }

    /**
     * Runs the stand-in on the port given as the argument until the process is ended.
     */
    public static void main(String[] args) throws IOException, InterruptedException {
        RefusingLicenseServer server = new RefusingLicenseServer(Integer.parseInt(args[0]));
        System.out.println("Refusing license requests on 127.0.0.1:" + server.getPort());
        Thread.currentThread().join();
    }
}
