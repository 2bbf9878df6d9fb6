/*
 * Computes the package identity values, namely name, version and processor architecture, from the
 * MSIX settings and the project configuration. It also classifies URL handler patterns as either
 * an https host or a URL scheme. The result is returned as the sealed AssociationKind records,
 * which callers tell apart with instanceof.
 */
package com.install4j.msix;

import com.install4j.config.Install4JApplicationConfig;
import com.install4j.config.launcher2.MsixMedia;
import com.install4j.dsl.annotations.ExecutableArchitecture;
import com.install4j.launcher2.BuildException;
import com.install4j.resource.VersionInfo;

import java.net.URI;
import java.util.regex.Pattern;

/**
 * Values of the package identity shared by the package manifest and the files beside the package.
 */
public class MsixManifestHelper {

    /**
     * Longer names are cut to their first 50 characters, whether configured or derived.
     */
    private static final int MAX_NAME_LENGTH = 50;
    /**
     * A scheme must start with a letter and go on with letters, digits, dots, plus signs or
     * dashes. Input is lowercased before it is matched.
     */
    private static final Pattern SCHEME = Pattern.compile("[a-z][a-z0-9.+-]*");

    /**
     * The configured identity name, or the short name with every character other than letters,
     * digits, dots and dashes replaced by a dash.
     */
    public static String getPackageName(MsixMedia settings, Install4JApplicationConfig project) {
        String name = settings.getPackageIdentityName(true);
        if (name.isEmpty()) {
            // E.g. the short name "My App!" becomes "My-App-".
            name = project.getShortName(true).replaceAll("[^A-Za-z0-9.-]", "-");
        }
        return name.length() > MAX_NAME_LENGTH ? name.substring(0, MAX_NAME_LENGTH) : name;
    }

    /**
     * The configured package version, or the project version padded to four numeric parts.
     */
    public static String getPackageVersion(MsixMedia settings, Install4JApplicationConfig project) {
        String version = settings.getPackageVersion(true);
        return version.isEmpty() ? VersionInfo.formatVersion(project.getVersion(true)) : version;
    }

    public static String getProcessorArchitecture(ExecutableArchitecture architecture) {
        return switch (architecture) {
            case X86_32 -> "x86";
            case X86_64 -> "x64";
            case ARM64 -> "arm64";
        };
    }

    /**
     * An https URL makes the launcher the handler of that host, any other pattern is a URL scheme.
     */
    public static AssociationKind classifyAssociation(String urlPattern) throws BuildException {
        String pattern = urlPattern.trim();
        if (pattern.regionMatches(true, 0, "https://", 0, 8)) {
            String host = URI.create(pattern).getHost();
            if (host == null) {
                throw new BuildException("The URL \"" + pattern + "\" has no host name.");
            }
            return new AssociationKind.WebLink(host);
        }
        // Lowercasing means "MyApp" is accepted as "myapp", while "1app" or "my app" fail the
        // pattern.
        String scheme = pattern.toLowerCase();
        if (!SCHEME.matcher(scheme).matches()) {
            throw new BuildException("\"" + pattern + "\" is neither an https URL nor a valid URL scheme.");
        }
        return new AssociationKind.Protocol(scheme);
    }

    /**
     * Sealed with exactly these two records, so instanceof checks for WebLink and Protocol cover
     * every result of classifyAssociation.
     */
    public sealed interface AssociationKind {

        record Protocol(String scheme) implements AssociationKind {
        }

        record WebLink(String host) implements AssociationKind {
        }
    }
}
