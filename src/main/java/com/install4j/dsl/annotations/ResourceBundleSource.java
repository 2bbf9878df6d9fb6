/*
 * One-method interface for any object that can supply a ResourceBundle.
 */
package com.install4j.dsl.annotations;

import java.util.ResourceBundle;

public interface ResourceBundleSource {
    ResourceBundle getResourceBundle();
}
