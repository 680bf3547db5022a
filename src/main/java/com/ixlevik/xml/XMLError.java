/*
 * Holds one XML error: a code and message fixed at construction, plus a line and column that start
 * at zero and are set later through the setters. Equality and hash code use all four values, so
 * the same error at two positions gives two unequal objects. toString shows code, message and
 * position in brackets.
 */
package com.ixlevik.xml;

import java.util.Objects;

/**
 * An XML error with its code, message and position in the input
 */
public class XMLError {
	private final String code;
	private final String message;
	private int lineNumber;
	private int columnNumber;

	public XMLError(String code, String message) {
		this.code = code;
		this.message = message;
	}

	public int getLineNumber() {
		return lineNumber;
	}

	public void setLineNumber(int lineNumber) {
		this.lineNumber = lineNumber;
	}

	public int getColumnNumber() {
		return columnNumber;
	}

	public void setColumnNumber(int columnNumber) {
		this.columnNumber = columnNumber;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (!(obj instanceof XMLError)) {
			return false;
		}
		XMLError other = (XMLError) obj;
		return lineNumber == other.lineNumber && columnNumber == other.columnNumber
				&& Objects.equals(code, other.code) && Objects.equals(message, other.message);
	}

	@Override
	public int hashCode() {
		return Objects.hash(code, message, lineNumber, columnNumber);
	}

	@Override
	public String toString() {
		return code + ": " + message + " [L:" + lineNumber + ", C:" + columnNumber + "]";
	}
}
