/*
 * Three kinds of content for an external file referenced by a bean property.
 */
package com.install4j.api.beaninfo;

/**
 * What an external file of a bean property contains; text and HTML files can be edited in place.
 */
public enum FileContentType {
    TEXT,
    HTML,
    OTHER
}
