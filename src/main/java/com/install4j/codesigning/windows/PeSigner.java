/*
 * Signs a PE executable in place. sign removes any existing certificate table by truncating the
 * file there, hashes the file while skipping the checksum field and the certificate-table entry,
 * pads the file to a multiple of 8 bytes, and has the CmsSigner sign the hash. It then appends the
 * signature as a certificate-table record, points the header entry at it and writes a recomputed
 * checksum last, because the checksum covers every byte written before it. main is a command-line
 * entry that signs the file named by args[2].
 */
package com.install4j.codesigning.windows;

import com.welneria.internal.io.FileUtil;
import com.install4j.launcher.Logger;
import com.install4j.launcher2.BuildException;
import com.install4j.codesigning.CommandSigner;
import com.install4j.security.CertificateChain;
import com.install4j.security.DigestType;
import com.install4j.security.Pkcs11Exception;
import com.install4j.security.Pkcs11LoginException;
import com.install4j.security.SignerConfig;
import com.install4j.runtime.installer.platform.win32.PE32Handler;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.FileChannel;

import org.jetbrains.annotations.NotNull;

public class PeSigner extends PE32Handler {
    public static final String DEFAULT_TIMESTAMP_URL = "http://timestamp.digicert.com;http://timestamp.globalsign.com/?signature=sha2";

    /**
     * Largest value of an unsigned 32-bit field; a signature offset above it can't be stored in
     * the header.
     */
    private static final long MAX_UNSIGNED_INT = 4294967295L;
    private final CmsSigner cmsSigner;

    public PeSigner(CertificateChain certificateChain, DigestType digestType, boolean commercial, SignerConfig signerConfig, @NotNull Logger logger, boolean allowSelfSigned) throws Pkcs11Exception {
        super();
        cmsSigner = new CmsSigner(certificateChain, digestType, commercial, signerConfig, logger, allowSelfSigned);
    }

    public void sign(File exeFile) throws IOException, Pkcs11Exception, BuildException {
        try (RandomAccessFile peFile = new RandomAccessFile(exeFile, "rw")) {
            int peHeaderOffset = initRaFile(peFile);
            // PE32+ headers are 16 bytes longer before these fields, so every fixed header
            // position shifts by this amount.
            int offsetAdjust = isPe32Plus() ? 16 : 0;
            peFile.seek(peHeaderOffset + 152 + offsetAdjust);
            long certTableOffset = readUnsignedInt();
            if (certTableOffset > 0) {
                // A nonzero entry means an earlier signature sits at the end of the file; cutting
                // it off makes re-signing replace it.
                peFile.setLength(certTableOffset);
            }
            peFile.seek(0);
            cmsSigner.update(readBytes(peHeaderOffset + 88));
            // The hashed prefix ends at the checksum field, so this position is where the checksum
            // is written at the end.
            long checksumOffset = peFile.getFilePointer();
            peFile.skipBytes(4);
            cmsSigner.update(readBytes(60 + offsetAdjust));
            // Reading 88 + 4 + 60 bytes past the header offset lands on peHeaderOffset + 152 +
            // offsetAdjust, so these 8 skipped bytes are the two values rewritten after signing.
            peFile.skipBytes(8);
            byte[] buffer = new byte[64 * 1024];
            while (peFile.getFilePointer() < peFile.length()) {
                int read = peFile.read(buffer);
                if (read > 0) {
                    cmsSigner.update(buffer, 0, read);
                }
            }
            // Example: a length of 1005 rounds up to 1008, so 3 zero bytes are hashed and
            // appended.
            int padding = (int) (FileUtil.roundUp(peFile.length(), 8L) - peFile.length());
            if (padding > 0) {
                byte[] paddingBuffer = new byte[padding];
                cmsSigner.update(paddingBuffer);
                peFile.write(paddingBuffer);
            }

            byte[] signature = cmsSigner.signDigest(false, null);

            int paddedSignatureSize = FileUtil.roundUp(signature.length, 8);
            long signatureOffset = peFile.getFilePointer();
            // The record length counts the 8 header bytes; a 1001-byte signature pads to 1008 and
            // is recorded as 1016.
            writeInt(paddedSignatureSize + 8);

            peFile.write(new byte[]{0, 2, 2, 0});
            peFile.write(signature);
            int remainingPadding = paddedSignatureSize - signature.length;
            if (remainingPadding > 0) {
                peFile.write(new byte[remainingPadding]);
            }

            peFile.seek(peHeaderOffset + 152 + offsetAdjust);
            if (signatureOffset > MAX_UNSIGNED_INT) {
                throw new BuildException("Signature position is larger than 4 GB and cannot be written to the file. Please use external data files.");
            }
            writeUnsignedInt(signatureOffset);
            writeInt(paddedSignatureSize + 8);

            // Computed after every write because the sum covers the whole file.
            long checksum = computeChecksum(peFile.getChannel(), checksumOffset);

            peFile.seek(checksumOffset);
            writeUnsignedInt(checksum);
        }
    }

    // PE checksum: folded 16-bit sum of the file with the checksum field treated as zero, plus the file length
    private static long computeChecksum(FileChannel channel, long checksumOffset) throws IOException {
        // Words are summed at even positions only, so an odd or nonpositive offset would never
        // match readPosition and the field wouldn't be zeroed.
        if (checksumOffset <= 0 || (checksumOffset & 1) == 1) {
            throw new IllegalArgumentException("Invalid checksum position");
        }
        long size = channel.size();
        channel.position(0);
        ByteBuffer buffer = ByteBuffer.allocate(64 * 1024).order(ByteOrder.LITTLE_ENDIAN);
        long checksum = 0;
        long readPosition = 0;
        while (true) {
            buffer.clear();
            int read = channel.read(buffer);
            if (read == -1) {
                break;
            }
            // An odd chunk in mid-file gives back its last byte so that each word starts on an
            // even position across chunk boundaries.
            if ((read & 1) == 1 && channel.position() != size) {
                channel.position(channel.position() - 1);
                buffer.position(buffer.position() - 1);
                read--;
            }
            if (read == 0) {
                continue;
            }
            buffer.flip();
            int c = read / 2;
            for (int i = 0; i < c; i++) {
                int value = buffer.getShort() & 0xFFFF;
                if (readPosition == checksumOffset || readPosition == checksumOffset + 2) {
                    value = 0;
                }
                checksum = (checksum + (long) value);
                // Folds the carry back into 16 bits after each word; 0xFFFF plus 0x0002 gives
                // 0x10001, which folds to 0x0002.
                checksum = ((checksum & 0xffff) + (checksum >> 16)) & 0xffff;
                readPosition += 2;
            }
        }
        // readPosition equals the file length here, since sign leaves the file at an even length;
        // the sum is masked to 32 bits.
        return (((checksum & 0xFFFF) + (checksum >> 16)) & 0xFFFF) + readPosition & 0xFFFFFFFFL;
    }

    public static void main(String[] args) throws Pkcs11Exception, IOException, Pkcs11LoginException, BuildException {
        System.setProperty("install4j.noWinInetConnection", "true");
        String timestampUrl = System.getProperty("install4j.timestampUrl", DEFAULT_TIMESTAMP_URL);
        boolean commercial = Boolean.getBoolean("install4j.commercialSigning");
        DigestType digestType = DigestType.fromName(System.getProperty("install4j.winDigest", DigestType.SHA2.getName()));
        // args[0] and args[1] configure the CommandSigner, which serves as the certificate chain,
        // and args[2] is the executable to sign.
        CommandSigner commandSigner = new CommandSigner(new File(args[0]), args[1], true, new File(".").getAbsoluteFile(), (fileName, retry) -> retry, () -> Logger.CONSOLE_LOGGER);
        try {
            SignerConfig signerConfig = new SignerConfig(timestampUrl, 10, 3);
            new PeSigner(commandSigner, digestType, commercial, signerConfig, Logger.CONSOLE_LOGGER, false).sign(new File(args[2]));
        } finally {
            // shutdown runs even when signing fails.
            commandSigner.shutdown();
        }
    }
}
