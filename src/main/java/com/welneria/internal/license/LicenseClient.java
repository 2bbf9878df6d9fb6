/*
 * Talks to a floating license server with one short TCP exchange per call. requestLicense and
 * requestEvaluation each build a single request line, and the private request method connects,
 * sends it, reads one answer line and maps it to a status code of LicenseErrors. An ERROR answer
 * also leaves its text in LicenseErrors for the caller to show. Each connection is opened and
 * closed within the call, so an instance holds only the server string and the authentication path.
 */
package com.welneria.internal.license;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.DatagramPacket;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.StringJoiner;

/**
 * Requests a floating license from a license server given as "host[:port]". The server answers one
 * line: "REFUSED code" with a negative status code, or "ERROR message". A grant is not part of this
 * code base, so any other answer counts as an invalid server.
 */
public class LicenseClient {
    /**
     * Read once when the class loads; a port given in the server string takes its place.
     */
    public static final int DEFAULT_PORT = Integer.getInteger("license.server.port", 11862);
    /**
     * Applies both to connecting and to each read of the answer.
     */
    private static final int TIMEOUT_MILLIS = 10000;

    private final String server;
    private final String authenticationFile;

    public LicenseClient(String server, String authenticationFile) {
        this.server = server;
        this.authenticationFile = authenticationFile;
    }

    public int requestLicense() {
        // An empty path skips the file check and sends "REQUEST " with an empty name; otherwise
        // only the file's name, without its directory, goes to the server.
        if (!authenticationFile.isEmpty() && !new File(authenticationFile).isFile()) {
            return LicenseErrors.AUTHENTICATION_FILE_MISSING;
        }
        return request("REQUEST " + new File(authenticationFile).getName());
    }

    /**
     * Asks the server for an evaluation key for the entries of the evaluation form. The answer is
     * read like that of a license request.
     */
    public int requestEvaluation(Map<String, String> params) {
        StringJoiner query = new StringJoiner("&");
        // Only the values are URL-encoded, so a value "a b" is sent as "name=a+b"; the pairs
        // follow the map's iteration order.
        params.forEach((name, value) -> query.add(name + "=" + URLEncoder.encode(value, StandardCharsets.UTF_8)));
        return request("EVALUATE " + query);
    }

    private int request(String line) {
        // The last colon splits off the port, so "host:7000" connects to port 7000 and "host"
        // connects to DEFAULT_PORT.
        int colon = server.lastIndexOf(':');
        String host = colon < 0 ? server : server.substring(0, colon);
        try (Socket socket = new Socket()) {
            // Parsed inside the try so that a bad port such as "host:abc" ends in SERVER_INVALID
            // rather than in an exception.
            int port = colon < 0 ? DEFAULT_PORT : Integer.parseInt(server.substring(colon + 1));
            socket.connect(new InetSocketAddress(host, port), TIMEOUT_MILLIS);
            socket.setSoTimeout(TIMEOUT_MILLIS);
            PrintWriter out = new PrintWriter(socket.getOutputStream(), true, StandardCharsets.UTF_8);
            out.println(line);
            String answer = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8)).readLine();
            if (answer == null) {
                return LicenseErrors.SERVER_COMMUNICATION;
            } else if (answer.startsWith("REFUSED ")) {
                // Only codes below -1 are passed on. "REFUSED -7" returns -7, while "REFUSED 0" or
                // "REFUSED -1" would read as accepted, so they become SERVER_INVALID instead.
                int code = Integer.parseInt(answer.substring(8).trim());
                return code < -1 ? code : LicenseErrors.SERVER_INVALID;
            } else if (answer.startsWith("ERROR ")) {
                // Kept for LicenseErrors.getStatusMessage; the returned code only says that a
                // message is waiting.
                LicenseErrors.setStatusMessage(answer.substring(6));
                return LicenseErrors.SERVER_MESSAGE;
            } else {
                return LicenseErrors.SERVER_INVALID;
            }
        } catch (NumberFormatException e) {
            return LicenseErrors.SERVER_INVALID;
        } catch (IOException e) {
            return LicenseErrors.SERVER_COMMUNICATION;
        }
    }

    /**
     * Told when another process uses the same key.
     */
    public interface CollisionListener {
        void onLicenseCollision(DatagramPacket datagramPacket);
    }
}
