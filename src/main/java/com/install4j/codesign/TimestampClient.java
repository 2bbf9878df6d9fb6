/*
 * Obtains an RFC 3161 time stamp token for signature bytes from a time stamp server, using Bouncy
 * Castle. requestTimestamp builds and encodes the request and lets SignerConfig.fetchWithRetry
 * supply server URLs to postRequest. It then validates the response against the request and
 * returns only the encoded token. postRequest performs one HTTP POST and decodes a body marked as
 * base64. Server failures and a missing token end the build with a message explaining how to turn
 * time stamping off.
 */
package com.install4j.codesign;

import com.install4j.api.context.UserCanceledException;
import com.install4j.runtime.installer.helper.content.Downloader;
import com.jidesoft.utils.Base64;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.security.SecureRandom;

import org.bouncycastle.asn1.cmp.PKIFailureInfo;
import org.bouncycastle.tsp.TSPException;
import org.bouncycastle.tsp.TimeStampRequest;
import org.bouncycastle.tsp.TimeStampRequestGenerator;
import org.bouncycastle.tsp.TimeStampResponse;
import org.bouncycastle.tsp.TimeStampToken;

import com.install4j.security.DigestType;
import com.install4j.security.SignerConfig;
import com.install4j.launcher.Logger;
import com.install4j.launcher2.BuildException;

public class TimestampClient {
    /**
     * Appended to connection errors so the user learns how to turn time stamping off.
     */
    private static final String TIMESTAMP_HELP = "\nYou can disable time stamping by setting the VM parameter -Dinstall4j.macTimestamp=false in bin/install4j.vmoptions\nor by setting the compiler variable sys.ext.macTimestamp=false in your project.";

    private final SignerConfig environment;
    private Logger context;

    public TimestampClient(SignerConfig environment, Logger context) {
        this.environment = environment;
        this.context = context;
    }

    public byte[] requestTimestamp(byte[] signatureBytes, DigestType digestType) throws IOException, TSPException, BuildException {
        TimeStampRequestGenerator tsqGenerator = new TimeStampRequestGenerator();
        // Asks the server to include its certificate in the token.
        tsqGenerator.setCertReq(true);
        // A fresh random nonce for each request lets validate below reject a response that was not
        // made for this request.
        BigInteger nonce = BigInteger.valueOf(new SecureRandom().nextLong());


        // The signature bytes are sent as the message imprint, labelled with the digest type's
        // OID.
        TimeStampRequest request = tsqGenerator.generate(digestType.getOid(), signatureBytes, nonce);
        byte[] requestBytes = request.getEncoded();

        TimeStampResponse response = new TimeStampResponse(environment.fetchWithRetry(context, url -> postRequest(requestBytes, url)));
        // Bouncy Castle throws TSPException here if the response does not match the request, for
        // example in nonce or imprint.
        response.validate(request);
        PKIFailureInfo failure = response.getFailInfo();
        // A missing failure info counts as 0, meaning no failure bits are set.
        int value = failure == null ? 0 : failure.intValue();
        if (value != 0) {
            throw new BuildException("illegal timestamp response " + value + "." + "\nYou can disable time stamping by setting the VM parameter -Dinstall4j.macTimestamp=false in bin/install4j.vmoptions\nor by setting the compiler variable sys.ext.macTimestamp=false in your project.");
        }

        TimeStampToken tsToken = response.getTimeStampToken();
        if (tsToken == null) {
            throw new BuildException(("no timestamp token returned.\nYou can disable time stamping by setting the VM parameter -Dinstall4j.macTimestamp=false in bin/install4j.vmoptions\nor by setting the compiler variable sys.ext.macTimestamp=false in your project."));
        }
        return tsToken.getEncoded();
    }

    private byte[] postRequest(final byte[] requestBytes, String targetURL) throws IOException, BuildException {
        // try-with-resources closes the downloader on every path, including the rethrows below.
        try (Downloader urlConnection = new Downloader(environment.getTimeout(), null)) {
            try {
                urlConnection.connect(targetURL, connection -> {
                    connection.setRequestMethod("POST");
                    connection.setRequestProperty("Content-Type", "application/timestamp-query");
                    connection.setRequestProperty("Cache-Control", "no-cache");
                    connection.setUseCaches(false);
                    connection.setDoOutput(requestBytes);
                });
            } catch (IOException e) {
                // Keeps the original exception as the cause and adds the help text to its message.
                throw new IOException(e.getMessage() + TIMESTAMP_HELP, e);
            } catch (UserCanceledException ex) {
                // A user cancel is turned into a BuildException constructed with true, rather than
                // being wrapped like an I/O error.
                throw new BuildException(true);
            }

            ByteArrayOutputStream baos = SignerConfig.readResponse(urlConnection);
            String contentEncoding = urlConnection.getConnection().getContentEncoding();
            // A body marked as base64 is decoded first; any other or missing encoding returns the
            // raw bytes.
            if (contentEncoding != null && contentEncoding.equalsIgnoreCase("base64")) {
                return Base64.decode(baos.toString());
            } else {
                return baos.toByteArray();
            }
        }
    }

}
