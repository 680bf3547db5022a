package com.ixlevik.pe.engine;

/**
 * Thrown when a connection to the engine cannot be set up
 */
public class InitializationException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	public InitializationException(String message) {
		super(message);
	}
}
