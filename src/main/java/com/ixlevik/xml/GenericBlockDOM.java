package com.ixlevik.xml;

import org.w3c.dom.Document;

/**
 * The root block of a parsed tree, with the W3C DOM it was parsed from. The Document is not
 * serialized.
 */
public class GenericBlockDOM extends GenericBlock {
	private static final long serialVersionUID = 1L;

	private transient Document document;

	public GenericBlockDOM(String name) {
		super(name);
	}

	public Document getDocument() {
		return document;
	}

	public void setDocument(Document document) {
		this.document = document;
	}
}
