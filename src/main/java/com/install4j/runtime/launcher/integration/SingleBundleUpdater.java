// The update helper of the installer runtime. The compiler only names it as the main class of the
// update helper launcher that it adds to macOS single bundles.
package com.install4j.runtime.launcher.integration;

/**
 * Declares no members, so loading it runs no code of its own.
 */
public class SingleBundleUpdater {
}
