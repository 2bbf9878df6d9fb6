package com.welneria.internal.license;

/**
 * The license state that the license dialogs show and check entered keys against.
 */
public interface LicenseInfo {

    /**
     * Days left of the evaluation period.
     */
    int getRemainingDays();

    /**
     * Checks a key entered in a license dialog and returns its status: -1 or a non-negative value
     * for an accepted key, the negative codes of LicenseErrors otherwise.
     */
    int validate(String key);
}
