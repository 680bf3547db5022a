package com.ixlevik.core;

/**
 * A named constant with a key for its label
 */
public interface TypedConstant {

    String getName();

    String getKey();
}
