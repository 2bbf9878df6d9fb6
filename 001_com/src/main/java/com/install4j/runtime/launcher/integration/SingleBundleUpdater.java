// Stands in for the update helper of the maker's installer runtime (shipped as a binary, not built
// from these sources). The compiler only names it as the main class of the update helper launcher
// that it adds to macOS single bundles.
package com.install4j.runtime.launcher.integration;

public class SingleBundleUpdater {
}
