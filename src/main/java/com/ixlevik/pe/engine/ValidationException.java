package com.ixlevik.pe.engine;

import java.util.Collection;

/**
 * Thrown when a message fails validation; carries the validation errors
 */
public class ValidationException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	private final Collection<String> errors;

	public ValidationException(String message, Collection<String> errors) {
		super(message);
		this.errors = errors;
	}

	public Collection<String> getErrors() {
		return errors;
	}
}
