package com.ixlevik.core;

/**
 * Thrown when a process cannot go on
 */
public class RuntimeProcessException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public RuntimeProcessException(String message) {
        super(message);
    }
}
