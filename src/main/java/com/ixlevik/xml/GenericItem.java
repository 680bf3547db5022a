package com.ixlevik.xml;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * An XML element with a name, a text value and attributes. An item without a name holds a CDATA
 * section as raw text. Lookups never return null: a miss gives an error item.
 */
public class GenericItem implements Serializable {
	private static final long serialVersionUID = 1L;

	protected String name;
	protected String value;
	private final Map<String, String> attributes = new LinkedHashMap<String, String>();
	private GenericBlock parent;
	private boolean error;

	public GenericItem(String name, String value) {
		this.name = name;
		this.value = value;
	}

	/**
	 * The item a failed lookup of the given name returns
	 */
	static GenericItem errorItem(String name) {
		GenericItem item = new GenericItem(name, null);
		item.error = true;
		return item;
	}

	void markError() {
		error = true;
	}

	public String getName() {
		return name;
	}

	public String getValue() {
		return value;
	}

	public String getAttribute(String attrName) {
		return attributes.get(attrName);
	}

	public void setAttribute(String attrName, String attrValue) {
		attributes.put(attrName, attrValue);
	}

	/**
	 * The attributes as name/value items, in the order they were set
	 */
	public Collection<GenericItem> getAllAttributes() {
		Collection<GenericItem> result = new ArrayList<GenericItem>();
		for (Map.Entry<String, String> attr : attributes.entrySet()) {
			result.add(new GenericItem(attr.getKey(), attr.getValue()));
		}
		return result;
	}

	/**
	 * The block holding this item
	 */
	public GenericBlock getParent() {
		return parent;
	}

	void setParent(GenericBlock parent) {
		this.parent = parent;
	}

	/**
	 * True for the item a failed lookup returns
	 */
	public boolean isError() {
		return error;
	}

	/**
	 * An item has no children: always an error item
	 */
	public GenericItem findFirstItem(String itemName) {
		return errorItem(itemName);
	}
}
