/*
 * Wraps one HttpURLConnection. connect opens it, applies the caller's settings through a Setup
 * callback, sends an optional body and checks the status. The response is then read through
 * getInputStream, and close disconnects. The Connection handed to the callback acts directly on
 * the open HttpURLConnection, so it only has an effect inside connect.
 */
package com.install4j.runtime.installer.helper.content;

import com.install4j.api.context.UserCanceledException;
import com.install4j.launcher.Logger;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;

import org.jetbrains.annotations.Nullable;

/**
 * One HTTP request: connect sends it, the response is read from getInputStream.
 */
public class Downloader implements AutoCloseable {
    private final int timeout;
    private final Logger logger;
    /**
     * Null until connect runs, so getInputStream called before connect throws a
     * NullPointerException.
     */
    private HttpURLConnection connection;

    /**
     * @param timeout connect and read timeout in seconds
     */
    public Downloader(int timeout, @Nullable Logger logger) {
        this.timeout = timeout;
        this.logger = logger;
    }

    /**
     * Fails with an IOException for any status other than 200, and with UserCanceledException when
     * the thread was interrupted.
     */
    public void connect(String url, Setup setup) throws IOException, UserCanceledException {
        if (Thread.currentThread().isInterrupted()) {
            throw new UserCanceledException();
        }
        if (logger != null) {
            logger.verbose("Connecting to " + url);
        }
        connection = (HttpURLConnection) URI.create(url).toURL().openConnection();
        // Converts seconds to milliseconds: a timeout of 30 gives 30000 ms, and 0 means no timeout
        // for HttpURLConnection.
        connection.setConnectTimeout(timeout * 1000);
        connection.setReadTimeout(timeout * 1000);
        // The connection field is assigned just before this point, because the Connection methods
        // act on it.
        Connection request = new Connection();
        setup.configure(request);
        // Any body is written and its stream closed before the status is read, because
        // getResponseCode completes the request.
        if (request.body != null) {
            connection.setDoOutput(true);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(request.body);
            }
        }
        int responseCode = connection.getResponseCode();
        // Only 200 passes; other success codes such as 204 also throw.
        if (responseCode != HttpURLConnection.HTTP_OK) {
            throw new IOException("Server returned HTTP " + responseCode + " for " + url);
        }
    }

    public HttpURLConnection getConnection() {
        return connection;
    }

    public InputStream getInputStream() throws IOException {
        return connection.getInputStream();
    }

    @Override
    public void close() {
        // Does nothing if connect never opened a connection.
        if (connection != null) {
            connection.disconnect();
        }
    }

    public interface Setup {
        void configure(Connection connection) throws IOException;
    }

    /**
     * Request settings; setDoOutput takes the request body.
     */
    public class Connection {
        /**
         * Null means no request body is sent.
         */
        private byte[] body;

        public void setRequestMethod(String method) throws IOException {
            connection.setRequestMethod(method);
        }

        public void setRequestProperty(String key, String value) {
            connection.setRequestProperty(key, value);
        }

        public void setUseCaches(boolean useCaches) {
            connection.setUseCaches(useCaches);
        }

        public void setDoOutput(byte[] body) {
            this.body = body;
        }
    }
}
