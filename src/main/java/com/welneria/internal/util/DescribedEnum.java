package com.welneria.internal.util;

/**
 * Same as DescriptionProvider.
 */
public interface DescribedEnum extends DescriptionProvider {
}
