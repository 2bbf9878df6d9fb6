package com.install4j.codesigning;

import com.welneria.internal.io.FileUtil;
import com.welneria.internal.io.DigestingOutputStream;
import com.welneria.internal.io.filter.DataFilter;
import com.exe4j.runtime.util.NullOutputStream;
import com.install4j.launcher.Logger;
import com.install4j.launcher2.BuildException;
import com.install4j.codesigning.windows.CmsSigner;
import com.install4j.msi.FilteredInputStream;
import com.install4j.msi.MsiFileSystemUtil;
import com.install4j.security.CertificateChain;
import com.install4j.security.DigestType;
import com.install4j.security.Pkcs11Exception;
import com.install4j.security.SignerConfig;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.poi.poifs.filesystem.DirectoryEntry;
import org.apache.poi.poifs.filesystem.DocumentEntry;
import org.apache.poi.poifs.filesystem.DocumentInputStream;
import org.apache.poi.poifs.filesystem.Entry;
import org.apache.poi.poifs.filesystem.POIFSFileSystem;
import org.jetbrains.annotations.NotNull;

public class OleSigner {
    private final CmsSigner signer;
    private DataFilter dataFilter;

    public OleSigner(CertificateChain certificateChain, DigestType digestType, boolean timestamped, SignerConfig signerConfig, @NotNull Logger logger, boolean debug) throws Pkcs11Exception {
        signer = new CmsSigner(certificateChain, digestType, timestamped, signerConfig, logger, debug);
    }

    public void signFile(File file, String url, boolean streamSign, Logger logger, DataFilter dataFilter) throws IOException, BuildException, Pkcs11Exception {
        this.dataFilter = dataFilter;
        if (streamSign) {
            try (POIFSFileSystem poifs = openFileSystem(file)) {
                DirectoryEntry root = poifs.getRoot();
                digestEntries(root);
                writeSignature(poifs, url);
                try (OutputStream outputStream = new BufferedOutputStream(new FileOutputStream(file))) {
                    poifs.writeFilesystem(outputStream);
                }
            }
        } else {
            try (POIFSFileSystem poifs = new POIFSFileSystem(file, true)) {
                DirectoryEntry root = poifs.getRoot();
                digestEntries(root);
            }

            try (POIFSFileSystem poifs = new POIFSFileSystem(file, false)) {
                MsiFileSystemUtil.checkFileSystem(poifs, logger);
                writeSignature(poifs, url);
                MsiFileSystemUtil.checkFileSystem(poifs, logger);
                poifs.writeFilesystem();
            }
        }
    }

    private void writeSignature(POIFSFileSystem poifs, String url) throws IOException, BuildException, Pkcs11Exception {
        byte[] digest = signer.signDigest(true, url);
        DirectoryEntry root = poifs.getRoot();
        root.createDocument("\u0005DigitalSignature", new ByteArrayInputStream(digest));
    }

    @NotNull
    private static POIFSFileSystem openFileSystem(File file) throws IOException {
        POIFSFileSystem poifs;
        try (InputStream inputStream = new BufferedInputStream(new FileInputStream(file))) {
            poifs = new POIFSFileSystem(inputStream);
        }
        return poifs;
    }

    private void digestEntries(DirectoryEntry directory) throws IOException {
        for (Entry entry : sortedEntries(directory)) {
            if (entry.isDirectoryEntry()) {
                digestEntries((DirectoryEntry) entry);
            } else {
                DocumentEntry otherDocument = (DocumentEntry) entry;

                try (InputStream inputStream = new BufferedInputStream(new FilteredInputStream(new DocumentInputStream(otherDocument), dataFilter));
                     DigestingOutputStream digestOutputStream = new DigestingOutputStream(new NullOutputStream(), signer.getDigest())) {
                    FileUtil.copy(inputStream, digestOutputStream);
                }
            }
        }

        byte[] clsidBytes = new byte[16];
        directory.getStorageClsid().write(clsidBytes, 0);
        signer.update(clsidBytes);
    }

    private List<Entry> sortedEntries(DirectoryEntry directory) {
        List<Entry> sortedEntries = new ArrayList<>();
        Iterator<Entry> entries = directory.getEntries();
        while (entries.hasNext()) {
            sortedEntries.add(entries.next());
        }

        // Entries are ordered by the unsigned bytes of their UTF-16LE encoded names
        sortedEntries.sort((entry1, entry2) -> {
            byte[] array1 = entry1.getName().getBytes(StandardCharsets.UTF_16LE);
            byte[] array2 = entry2.getName().getBytes(StandardCharsets.UTF_16LE);

            for (int i = 0; i < Math.min(array1.length, array2.length); ++i) {
                int u1 = Byte.toUnsignedInt(array1[i]);
                int u2 = Byte.toUnsignedInt(array2[i]);
                if (u1 > u2) {
                    return 1;
                } else if (u1 < u2) {
                    return -1;
                }
            }
            return Integer.compare(array1.length, array2.length);
        });
        return sortedEntries;
    }
}
