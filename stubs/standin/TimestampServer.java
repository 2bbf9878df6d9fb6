// Stands in for the public timestamp services that signing contacts: an RFC 3161 server (path
// /rfc3161) and an Authenticode timestamp server (path /authenticode; the root serves both) on 127.0.0.1, both stamping
// with a key pair and TSA certificate made at start with BouncyCastle. Point the timestamp URL
// settings at getUrl(...) instead of a public host. Run: java standin.TimestampServer [port]; it
// prints both URLs and the TSA certificate in PEM form.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1TaggedObject;
import org.bouncycastle.asn1.cms.CMSAttributes;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.ExtendedKeyUsage;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.KeyPurposeId;
import org.bouncycastle.asn1.nist.NISTObjectIdentifiers;
import org.bouncycastle.cert.jcajce.JcaCertStore;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.DefaultSignedAttributeTableGenerator;
import org.bouncycastle.cms.jcajce.JcaSignerInfoGeneratorBuilder;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoGeneratorBuilder;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org.bouncycastle.tsp.TSPAlgorithms;
import org.bouncycastle.tsp.TimeStampRequest;
import org.bouncycastle.tsp.TimeStampResponseGenerator;
import org.bouncycastle.tsp.TimeStampTokenGenerator;

/**
 * The TSA certificate is self-signed and made anew at each start, so stamps verify only against
 * the certificate this instance prints or returns, not against a public root, and the serial
 * numbers of stamps restart at 1 with every instance.
 */
public class TimestampServer implements AutoCloseable {
    private static final ASN1ObjectIdentifier POLICY_OID = new ASN1ObjectIdentifier("1.3.6.1.4.1.99999.1");

    private final HttpServer server;
    private final KeyPair keyPair;
    private final X509Certificate certificate;
    private final AtomicLong serialNumber = new AtomicLong(1);

    public TimestampServer(int port) throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        keyPair = generator.generateKeyPair();
        X500Name name = new X500Name("CN=Timestamp Stand-in");
        JcaX509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(name, BigInteger.valueOf(System.currentTimeMillis()),
                new Date(System.currentTimeMillis() - 86400000L), new Date(System.currentTimeMillis() + 3650 * 86400000L), name, keyPair.getPublic());
        builder.addExtension(Extension.extendedKeyUsage, true, new ExtendedKeyUsage(KeyPurposeId.id_kp_timeStamping));
        builder.addExtension(Extension.basicConstraints, true, new BasicConstraints(false));
        certificate = new JcaX509CertificateConverter().getCertificate(builder.build(new JcaContentSignerBuilder("SHA256withRSA").build(keyPair.getPrivate())));

        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/rfc3161", exchange -> answer(exchange, "application/timestamp-reply", this::stampRfc3161));
        server.createContext("/authenticode", exchange -> answer(exchange, "application/octet-stream", this::stampAuthenticode));
        // Like public timestamp services, the root answers both kinds, told apart by the request's content type.
        server.createContext("/", exchange -> {
            if ("application/timestamp-query".equals(exchange.getRequestHeaders().getFirst("Content-Type"))) {
                answer(exchange, "application/timestamp-reply", this::stampRfc3161);
            } else {
                answer(exchange, "application/octet-stream", this::stampAuthenticode);
            }
        });
        server.start();
    }

    /**
     * @param path "rfc3161" or "authenticode"
     */
    public String getUrl(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/" + path;
    }

    public X509Certificate getCertificate() {
        return certificate;
    }

    @Override
    public void close() {
        server.stop(0);
    }

    private byte[] stampRfc3161(byte[] body) throws Exception {
        TimeStampRequest request = new TimeStampRequest(body);
        TimeStampTokenGenerator tokenGenerator = new TimeStampTokenGenerator(
                new JcaSimpleSignerInfoGeneratorBuilder().build("SHA256withRSA", keyPair.getPrivate(), certificate),
                new JcaDigestCalculatorProviderBuilder().build().get(new AlgorithmIdentifier(NISTObjectIdentifiers.id_sha256)), POLICY_OID);
        tokenGenerator.addCertificates(new JcaCertStore(List.of(certificate)));
        TimeStampResponseGenerator responseGenerator = new TimeStampResponseGenerator(tokenGenerator, TSPAlgorithms.ALLOWED);
        return responseGenerator.generate(request, BigInteger.valueOf(serialNumber.getAndIncrement()), new Date()).getEncoded();
    }

    /**
     * The request is Base64 of SEQUENCE { OID, SEQUENCE { OID data, [0] OCTET STRING signature } }.
     * The answer is Base64 of a SignedData over the signature whose signer carries content type,
     * signing time and message digest, as a legacy countersignature has them.
     */
    private byte[] stampAuthenticode(byte[] body) throws Exception {
        ASN1Sequence request = ASN1Sequence.getInstance(Base64.getMimeDecoder().decode(body));
        ASN1Sequence contentInfo = ASN1Sequence.getInstance(request.getObjectAt(1));
        byte[] signature = ASN1OctetString.getInstance(ASN1TaggedObject.getInstance(contentInfo.getObjectAt(1)).getExplicitBaseObject()).getOctets();

        ContentSigner contentSigner = new JcaContentSignerBuilder("SHA256withRSA").build(keyPair.getPrivate());
        JcaSignerInfoGeneratorBuilder signerInfoBuilder = new JcaSignerInfoGeneratorBuilder(new JcaDigestCalculatorProviderBuilder().build());
        signerInfoBuilder.setSignedAttributeGenerator(new DefaultSignedAttributeTableGenerator() {
            @Override
            @SuppressWarnings({"rawtypes", "unchecked"})
            protected Hashtable createStandardAttributeTable(Map parameters) {
                Hashtable attributes = super.createStandardAttributeTable(parameters);
                attributes.remove(CMSAttributes.cmsAlgorithmProtect);
                return attributes;
            }
        });
        CMSSignedDataGenerator generator = new CMSSignedDataGenerator();
        generator.addSignerInfoGenerator(signerInfoBuilder.build(contentSigner, certificate));
        generator.addCertificates(new JcaCertStore(List.of(certificate)));
        byte[] encoded = generator.generate(new CMSProcessableByteArray(signature), true).getEncoded();
        return Base64.getEncoder().encode(encoded);
    }

    private static void answer(HttpExchange exchange, String contentType, Stamp stamp) throws IOException {
        try (exchange) {
            byte[] response;
            try {
                response = stamp.stamp(exchange.getRequestBody().readAllBytes());
            } catch (Exception e) {
                byte[] message = e.toString().getBytes(StandardCharsets.UTF_8);
                exchange.sendResponseHeaders(400, message.length);
                exchange.getResponseBody().write(message);
                return;
            }
            exchange.getResponseHeaders().set("Content-Type", contentType);
            exchange.sendResponseHeaders(200, response.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(response);
            }
        }
    }

    private interface Stamp {
        byte[] stamp(byte[] request) throws Exception;
    }

    public static void main(String[] args) throws Exception {
        TimestampServer server = new TimestampServer(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println("RFC 3161: " + server.getUrl("rfc3161"));
        System.out.println("Authenticode: " + server.getUrl("authenticode"));
        // The TSA certificate, e.g. for osslsigncode verify -TSA-CAfile
        System.out.println("-----BEGIN CERTIFICATE-----\n" + Base64.getMimeEncoder(64, "\n".getBytes(StandardCharsets.US_ASCII)).encodeToString(server.getCertificate().getEncoded()) + "\n-----END CERTIFICATE-----");
    }
}
