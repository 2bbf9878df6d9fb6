package com.welneria.internal.util;

/**
 * Same as DescriptionProvider.
 */
public interface Describable extends DescriptionProvider {
}
