/*
 * Certificate chain whose private-key operations are carried out by an external command. The
 * constructor loads the chain from a certificate file, treats the first certificate as the signer
 * and installs a SigningKey whose callback runs signWithCommand. Each request is serialized by a
 * class-wide lock. It either starts one process per signature, writing the input to stdin and
 * reading the signature from stdout, or in batch mode reuses one long-running process per common
 * name with a length-prefixed protocol. Returned signatures can be checked against the
 * certificate's public key, and shutdown ends all batch processes.
 */
package com.install4j.codesigning;

import com.welneria.internal.util.CommandLineUtil;
import com.install4j.api.context.UserCanceledException;
import com.install4j.launcher.Logger;
import com.install4j.launcher2.BuildException;
import com.install4j.security.DigestType;
import com.install4j.security.FileCertificateChain;
import com.install4j.security.Pkcs11Exception;
import com.install4j.security.Pkcs11LoginException;
import com.install4j.security.pkcs11.CertificateUtil;
import com.install4j.security.pkcs11.DigestSignerProvider;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.security.interfaces.ECPublicKey;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;
import java.util.function.BiFunction;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import javax.naming.InvalidNameException;
import javax.naming.ldap.LdapName;
import javax.naming.ldap.Rdn;

import org.jetbrains.annotations.NotNull;

public class CommandSigner extends FileCertificateChain {
    /**
     * Static, so signing and shutdown are serialized across every instance; this also keeps the
     * stateful verifier and the batchProcesses map from being used by two threads at once.
     */
    private final static ReentrantLock lock = new ReentrantLock();

    private final String command;
    private final boolean batchMode;
    private final File workingDir;
    /**
     * Option lookup queried only with the key "verifySignatures" and true as the second argument.
     */
    protected final BiFunction<String, Boolean, Boolean> booleanOptions;
    protected final Supplier<Logger> logSupplier;
    /**
     * True for an EC public key. It decides whether input is digested before being sent, which
     * verifier algorithm is used and whether DigestInfo wrapping is applied before verification.
     */
    private boolean isEcKey;

    /**
     * Batch processes keyed by the common name passed to signWithCommand; an entry is reused while
     * its process is alive and the map is emptied in shutdown.
     */
    private final Map<String, Process> batchProcesses = new HashMap<>();
    /**
     * Raw verifier (NONEwithECDSA or NONEwithRSA) keyed with the signing certificate. It hashes
     * nothing itself, so it checks exactly the bytes that verifySignature feeds it.
     */
    private final Signature verifier;

    public CommandSigner(File windowsCertificate, String command, boolean batchMode, File workingDir, BiFunction<String, Boolean, Boolean> booleanOptions, Supplier<Logger> logSupplier) throws BuildException, IOException {
        super(windowsCertificate);
        this.booleanOptions = booleanOptions;
        this.command = command;
        this.batchMode = batchMode;
        this.workingDir = workingDir;
        this.logSupplier = logSupplier;

        try {
            List<X509Certificate> chain = CertificateUtil.loadCertificates(windowsCertificate);
            // The first certificate loaded is used as the signing certificate; a file with no
            // certificates fails here with an unchecked exception from getFirst.
            X509Certificate signingCertificate = chain.getFirst();
            String keyType = getKeyType(signingCertificate);
            // The callback recomputes the common name from the captured certificate on every
            // signature and forwards the digest type, the input and the digest flag to
            // signWithCommand.
            DigestSignerProvider.SigningKey keyProvider = new DigestSignerProvider.SigningKey(keyType, (digestType, bytesToSign, digest) -> signWithCommand(digestType, getCommonName(signingCertificate), bytesToSign, digest));
            initialize(keyProvider, chain);
            isEcKey = keyType.equals("EC");
            verifier = Signature.getInstance(isEcKey ? "NONEWithECDSA" : "NONEWithRSA");
            verifier.initVerify(signingCertificate);
        } catch (CertificateException | NoSuchAlgorithmException | InvalidKeyException e) {
            throw new BuildException(e);
        }
    }

    /**
     * Parses the RFC 2253 subject name and returns the value of the first CN found. LdapName lists
     * RDNs from the rightmost one, so in "CN=My Cert,O=Org,C=US" it meets C, then O, then CN and
     * returns "My Cert". It falls back to the whole subject string when there is no CN or the name
     * cannot be parsed.
     */
    protected static String getCommonName(X509Certificate signingCertificate) {
        String signer = signingCertificate.getSubjectX500Principal().getName();
        try {
            LdapName signerLdapName = new LdapName(signer);
            List<Rdn> rdns = signerLdapName.getRdns();
            for (Rdn rdn : rdns) {
                if ("CN".equalsIgnoreCase(rdn.getType())) {
                    return rdn.getValue().toString();
                }
            }
        } catch (InvalidNameException e) {
            e.printStackTrace();
        }
        return signer;
    }

    /**
     * Any public key that is not EC, including non-RSA types, is reported as "RSA".
     */
    protected static String getKeyType(X509Certificate signingCertificate) {
        PublicKey pubKey = signingCertificate.getPublicKey();
        if (pubKey instanceof ECPublicKey) {
            return "EC";
        } else {
            return "RSA";
        }
    }

    /**
     * Runs the configured command for one signature and returns its verified output. The whole
     * body holds the class-wide lock, so concurrent callers wait for each other, including while a
     * process starts or replies.
     */
    protected byte[] signWithCommand(DigestType digestType, String commonName, byte[] bytesToSign, boolean digest) throws Pkcs11LoginException, Pkcs11Exception, UserCanceledException, IOException {
        lock.lock();
        try {
            // EC input is never digested here, even when digest is requested; for RSA with digest
            // set, the command receives the digest instead of the original bytes.
            if (digest && !isEcKey) {
                bytesToSign = digestType.digest(bytesToSign);
            }
            final Logger logger = logSupplier.get();
            List<String> initialCommand = new ArrayList<>();
            // Placeholders are replaced after splitting, so a substituted value containing spaces
            // stays one argument: "sign --cn $COMMONNAME" with CN "My Cert" becomes [sign, --cn,
            // My Cert].
            CommandLineUtil.splitArgs(initialCommand, command);
            List<String> commandComponents = initialCommand.stream()
                    .map(component -> component.replace("$DIGESTALGORITHM", digestType.getAlgorithmName()))
                    .map(component -> component.replace("$COMMONNAME", commonName))
                    .map(component -> component.replace("$BATCHMODE", String.valueOf(batchMode))).toList();
            // Quoted form used only in the verbose log lines.
            String commandString = commandComponents.stream().map(s -> "'" + s + "'").collect(Collectors.joining(" "));
            if (batchMode) {
                Process asyncProcess = batchProcesses.get(commonName);
                // A batch process that has exited is replaced by a fresh one under the same common
                // name; stderr is inherited so its messages reach the console.
                if (asyncProcess == null || !asyncProcess.isAlive()) {
                    logger.verbose("Executing batch command for CN=" + commonName + ": " + commandString);
                    asyncProcess = new ProcessBuilder(commandComponents).redirectError(ProcessBuilder.Redirect.INHERIT)
                            .directory(workingDir).start();
                    batchProcesses.put(commonName, asyncProcess);
                } else {
                    logger.verbose("Reusing batch command for CN=" + commonName + ": " + commandString);
                }
                // Batch protocol: length-prefixed request, length-prefixed signature in reply
                DataOutputStream dataOutputStream = new DataOutputStream(asyncProcess.getOutputStream());
                // writeInt sends the length as four big-endian bytes. The DataOutputStream is not
                // closed, which keeps the process's stdin open for later requests.
                dataOutputStream.writeInt(bytesToSign.length);
                dataOutputStream.write(bytesToSign);
                dataOutputStream.flush();
                DataInputStream dataInputStream = new DataInputStream(asyncProcess.getInputStream());

                int signatureBytesToRead = dataInputStream.readInt();
                // A reply length outside 1..1000 is rejected before an array of that size is
                // allocated.
                if (signatureBytesToRead <= 0 || signatureBytesToRead > 1000) {
                    throw new Pkcs11Exception("'" + command + "' did not provide valid byte count for signature " + signatureBytesToRead);
                }
                byte[] signature = new byte[signatureBytesToRead];
                // readNBytes blocks until the full count arrives or the stream ends, so a shorter
                // count means the process closed stdout early.
                int numBytesRead = asyncProcess.getInputStream().readNBytes(signature, 0, signatureBytesToRead);
                if (numBytesRead != signatureBytesToRead) {
                    throw new Pkcs11Exception("'" + command + "' did not provide " + signatureBytesToRead + " bytes for signature");
                }
                return verifySignature(digestType, bytesToSign, signature);
            } else {
                logger.verbose("Executing command: " + commandString);
                Process process = new ProcessBuilder(commandComponents).redirectError(ProcessBuilder.Redirect.INHERIT)
                        .directory(workingDir).start();
                // Closing stdin after the write signals end of input to the command; without it a
                // command reading to EOF would never finish.
                try (OutputStream os = process.getOutputStream()) {
                    os.write(bytesToSign);
                }
                // All of stdout, up to the point where the process closes it, is taken as the
                // signature, before the exit code is checked.
                byte[] signature = process.getInputStream().readAllBytes();
                try {
                    // A non-zero exit code rejects the output. An interrupt while waiting is only
                    // printed, and the signature that was read still goes on to verification.
                    int exitValue = process.waitFor();
                    if (exitValue != 0) {
                        throw new Pkcs11Exception("'" + command + "' finished with exit code " + exitValue);
                    }
                } catch (InterruptedException e) {
                    // ignore
                    e.printStackTrace();
                }
                return verifySignature(digestType, bytesToSign, signature);
            }
        } finally {
            lock.unlock();
        }
    }

    /**
     * Returns the signature unchanged, or throws a Pkcs11Exception when verification is enabled
     * and fails. A null or FALSE option result skips the check, because only Boolean.TRUE enables
     * it.
     */
    private byte[] verifySignature(DigestType digestType, byte[] bytesToSign, byte[] signature) throws Pkcs11Exception {
        if (Boolean.TRUE.equals(booleanOptions.apply("verifySignatures", true))) {
            try {
                // NONEwithRSA expects the digest wrapped in a DigestInfo structure, while
                // NONEwithECDSA checks the raw bytes.
                byte[] verifiedBytes = isEcKey ? bytesToSign : digestType.toDigestInfo(bytesToSign);
                verifier.update(verifiedBytes);
                if (!verifier.verify(signature)) {
                    throw new Pkcs11Exception("The command '" + command + "' did not provide a valid signature.");
                }
            } catch (SignatureException | IOException e) {
                throw new Pkcs11Exception("The command '" + command + "' did not provide a valid signature.", e);
            }
        }
        return signature;
    }

    /**
     * Ends the batch processes in three passes under the lock: it sends a zero length as the stop
     * request to every process, then waits up to 10 seconds for each in turn, and finally destroys
     * any that are still alive before clearing the map. Errors are printed and never propagated.
     */
    @Override
    public void shutdown() {
        lock.lock();
        try {
            final Logger logger = logSupplier.get();
            for (Map.Entry<String, Process> processEntry : batchProcesses.entrySet()) {
                logger.verbose("Terminating signing batch process for CN=" + processEntry.getKey());
                try {
                    DataOutputStream dataOutputStream = new DataOutputStream(processEntry.getValue().getOutputStream());
                    // A zero length tells a batch process that no further request follows.
                    dataOutputStream.writeInt(0);
                    dataOutputStream.flush();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            for (Process process : batchProcesses.values()) {
                try {
                    process.waitFor(10, TimeUnit.SECONDS);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            for (Map.Entry<String, Process> processEntry : batchProcesses.entrySet()) {
                if (processEntry.getValue().isAlive()) {
                    logger.verbose("Destroying signing batch process for CN=" + processEntry.getKey());
                    processEntry.getValue().destroy();
                }
            }
            batchProcesses.clear();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            lock.unlock();
        }
    }

    /**
     * Signatures made through the command are reported as not timestamped.
     */
    @Override
    public boolean isTimestamped() {
        return false;
    }

    /**
     * Nothing to prepare: no keystore is opened, and each signature is produced by the command
     * when it is requested.
     */
    @Override
    public void prepareSigning(String hexKeyStorePassword, @NotNull Logger logger) throws Pkcs11Exception, Pkcs11LoginException {

    }

    /**
     * Creates a new provider around the signingKey held by the superclass on every call.
     */
    @Override
    public Provider getProvider() {
        return new DigestSignerProvider(signingKey, "DigestSignerInstall4j", "install4j digest signer provider");
    }

    /**
     * True only for the same certificate file, an equal command string (null-safe) and the same
     * batch flag.
     */
    public boolean matchesSignature(File windowsCertificate, String command, boolean batchMode) throws IOException {
        return matchesCertificateFile(windowsCertificate) && Objects.equals(command, this.command) && batchMode == this.batchMode;
    }
}
