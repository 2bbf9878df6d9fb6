package com.welneria.internal.util;

/**
 * Same as DescriptionProvider.
 */
public interface HasDescription extends DescriptionProvider {
}
