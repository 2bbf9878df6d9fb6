/*
 * Checks JdkDownloader against the provider registry in the test environment. The "adoptium"
 * provider is expected to offer this machine's platform, and a download for the running JVM's
 * feature version, or for that release's key, resolves to the running JVM's own home instead of
 * fetching anything. Unknown releases, versions and providers must fail.
 */
package com.install4j.jdk.download;

import com.install4j.jdk.JdkProviderRegistry;
import com.install4j.jdk.JdkSource;
import com.install4j.jdk.spi.JdkProvider;
import com.install4j.jdk.spi.JdkReleaseNode;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

class JdkDownloaderTest {
    /**
     * Collects the info messages from the provider lookups and the downloads.
     */
    private final List<String> messages = new ArrayList<>();
    private final JdkSource source = new JdkSource() {
        @Override
        public void info(String message) {
            messages.add(message);
        }

        @Override
        public void checkCancelled() {
        }
    };

    @Test
    void defaultProviderServesThisMachinesJdkForItsMajorVersion() throws Exception {
        JdkProvider provider = JdkProviderRegistry.INSTANCE.getProvider("adoptium", messages::add);
        JdkReleaseNode release = (JdkReleaseNode)provider.getReleases().iterator().next();
        // The first release must list exactly one platform, the one JdkDownloader detects for this
        // machine.
        assertEquals(List.of(JdkDownloader.getCurrentPlatform()), release.getPlatforms());

        File home = JdkDownloader.download("Adoptium", "", Runtime.version().feature(), source);
        // Compared canonically so symbolic links or relative parts in java.home do not matter.
        assertEquals(new File(System.getProperty("java.home")).getCanonicalFile(), home.getCanonicalFile());
        // The release's config key with version 0 must resolve to the same home as the
        // feature-version lookup.
        assertEquals(home.getCanonicalFile(), JdkDownloader.download("Adoptium", release.getConfigKey(), 0, source).getCanonicalFile());
    }

    @Test
    void unknownReleaseAndProviderAreErrors() {
        // A release key the provider does not know is an IOException.
        assertThrows(IOException.class, () -> JdkDownloader.download("Adoptium", "1.2.3", 1, source));
        // The next feature version after the running one has no release, which is also an
        // IOException.
        assertThrows(IOException.class, () -> JdkDownloader.download("Adoptium", "", Runtime.version().feature() + 1, source));
        // An unknown provider name is an IllegalArgumentException rather than an IOException.
        assertThrows(IllegalArgumentException.class, () -> JdkProviderRegistry.getProvider("none", messages::add));
    }
}
