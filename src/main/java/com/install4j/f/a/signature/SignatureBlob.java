/*
 * Sizes and writes the signature blob. The constructor estimates room from the certificates'
 * encoded lengths, and setSignature replaces the estimate with the real length.
 */
package com.install4j.f.a.signature;

import java.io.DataOutput;
import java.io.IOException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.util.List;

/**
 * The CMS signature wrapper blob. Until the signature is set, size reserves room for a
 * signature with the given certificates and a timestamp.
 */
public class SignatureBlob implements Blob {
    public static final int MAGIC = 0xfade0b01;
    private static final int TIMESTAMP_RESERVE = 12000;

    private final int reservedSize;
    private byte[] signature;

    public SignatureBlob(List<X509Certificate> certificates) {
        int certificatesSize = 0;
        for (X509Certificate certificate : certificates) {
            try {
                certificatesSize += certificate.getEncoded().length;
            } catch (CertificateEncodingException e) {
                throw new IllegalArgumentException(e);
            }
        }
        // 8 bytes of magic and length, plus the certificates, plus the timestamp reserve;
        // certificates of 1500 and 1200 bytes give 14708.
        reservedSize = 8 + certificatesSize + TIMESTAMP_RESERVE;
    }

    public void setSignature(byte[] signature) {
        this.signature = signature;
    }

    @Override
    public int size() {
        // Once a signature is set, the size is its real length plus the 8-byte header, so a
        // 9000-byte signature gives 9008.
        return signature == null ? reservedSize : 8 + signature.length;
    }

    @Override
    public void writeTo(DataOutput out) throws IOException {
        out.writeInt(MAGIC);
        out.writeInt(size());
        out.write(signature);
    }
}
