package com.ixlevik.core;

/**
 * Thrown when the system configuration cannot be read or written
 */
public class SystemConfigurationException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public SystemConfigurationException(String message) {
        super(message);
    }

    public SystemConfigurationException(String message, Throwable cause) {
        super(message, cause);
    }
}
