package com.ixlevik.pe.client;

/**
 * Thrown when a document holds no XML signature, or one that does not verify
 * or whose signer is not trusted
 */
public class SignatureValidationException extends Exception {
	private static final long serialVersionUID = 1L;

	public SignatureValidationException(String message) {
		super(message);
	}

	public SignatureValidationException(String message, Throwable cause) {
		super(message, cause);
	}
}
