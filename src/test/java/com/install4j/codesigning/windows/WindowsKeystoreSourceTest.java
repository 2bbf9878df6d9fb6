/*
 * Checks that a Windows keystore source cannot be created on any other operating system: the
 * constructor throws Pkcs11Exception with a fixed message, even for a bare root project and empty
 * serial source values.
 */
package com.install4j.codesigning.windows;

import com.install4j.config.ProjectConfig;
import com.install4j.security.Pkcs11Exception;
import com.install4j.signing.CertificateLocator;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.condition.DisabledOnOs;
import org.junit.jupiter.api.condition.OS;

import static org.junit.jupiter.api.Assertions.*;

class WindowsKeystoreSourceTest {
    @Test
    @DisabledOnOs(OS.WINDOWS)
    void theWindowsStoreIsRefusedElsewhere() throws Exception {
        ProjectConfig project = ProjectConfig.createRootElement();
        Pkcs11Exception e = assertThrows(Pkcs11Exception.class, () -> new WindowsKeystoreSource(new CertificateLocator.SerialCertificateSource("", ""), project));
        assertEquals("Windows keystore can only be used on Windows", e.getMessage());
    }
}
