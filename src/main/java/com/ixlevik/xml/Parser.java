package com.ixlevik.xml;

import java.util.ArrayList;
import java.util.Collection;

/**
 * Base class of the parsers: keeps the parsed input, the parsed tree and the errors
 */
public abstract class Parser {
	protected StringBuffer fileContents;
	protected GenericBlock parsedList;
	private Collection<String> errors = new ArrayList<String>();

	/**
	 * Add an error message to the errors collection
	 */
	public void addError(String error) {
		errors.add(error);
	}

	/**
	 * Get the error messages collected so far
	 */
	public Collection<String> getErrors() {
		return errors;
	}

	/**
	 * Get the error messages joined, one a line
	 */
	public String getErrorMessages() {
		return String.join("\n", errors);
	}

	/**
	 * Get the root of the parsed tree (null until a parse succeeds)
	 */
	public GenericBlock getRootBlock() {
		return parsedList;
	}

	/**
	 * Clear the errors and the parsed state
	 */
	public void reset() {
		errors = new ArrayList<String>();
		fileContents = null;
		parsedList = null;
	}
}
