/*
 * Abstract type with no members of its own that only extends LicenseProvider.
 */
package com.install4j.b.b.settings;

import com.welneria.internal.license.LicenseProvider;

public abstract class LicenseBase extends LicenseProvider {
}
