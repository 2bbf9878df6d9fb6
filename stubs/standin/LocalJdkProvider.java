// Stands in for the release catalogue and downloads of the default JDK provider, which live on an
// outside host: serves one release, the JDK on this machine (with its jmods), unpacked, for the
// platform this program runs on. The JDK is the one named by the system property
// jdk.standin.home, else the running one (java.home). The release key is its JAVA_VERSION.
package standin;

import com.install4j.jdk.download.JdkDownloader;
import com.install4j.jdk.spi.JdkNode;
import com.install4j.jdk.spi.JdkProvider;
import com.install4j.jdk.spi.JdkReleaseNode;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Collection;
import java.util.List;
import java.util.Properties;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Reports the provider ID Adoptium while its release list holds only the local JDK; a missing
 * release file makes construction fail with UncheckedIOException, and one without JAVA_VERSION
 * gives the empty key and the name jdk-.
 */
public class LocalJdkProvider implements JdkProvider {
    public static final String ID = "Adoptium";

    private final Release release = new Release(new File(System.getProperty("jdk.standin.home", System.getProperty("java.home"))));

    @NotNull
    @Override
    public String getId() {
        return ID;
    }

    @NotNull
    @Override
    public Collection<? extends JdkNode> getReleases() {
        return List.of(release);
    }

    @Nullable
    @Override
    public JdkReleaseNode getByConfigKey(String configKey) {
        return release.getConfigKey().equals(configKey) ? release : null;
    }

    private static class Release implements JdkReleaseNode {
        private final File home;
        private final String version;

        Release(File home) {
            this.home = home;
            Properties properties = new Properties();
            try (Reader reader = new FileReader(new File(home, "release"))) {
                properties.load(reader);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
            version = properties.getProperty("JAVA_VERSION", "").replace("\"", "");
        }

        @NotNull
        @Override
        public String getDisplayName() {
            return "jdk-" + version;
        }

        @NotNull
        @Override
        public String getConfigKey() {
            return version;
        }

        @NotNull
        @Override
        public List<String> getPlatforms() {
            return List.of(JdkDownloader.getCurrentPlatform());
        }

        @Nullable
        @Override
        public URL getDownloadUrl(@NotNull String platform) {
            try {
                return getPlatforms().contains(platform) ? home.toURI().toURL() : null;
            } catch (MalformedURLException e) {
                throw new IllegalStateException(e);
            }
        }
    }
}
