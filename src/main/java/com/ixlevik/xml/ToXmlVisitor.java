/*
 * Builds XML text by a depth-first walk from the given block. Each element writes its start tag
 * with attributes, then its escaped text value, then its children in order, then its end tag.
 */
package com.ixlevik.xml;

/**
 * Turns an item tree into XML text: attributes and text escaped, an item without a name written
 * raw (a CDATA section), empty elements as &lt;a/&gt;
 */
public class ToXmlVisitor {

	public String visit(GenericBlock block) {
		StringBuilder out = new StringBuilder();
		write(block, out);
		return out.toString();
	}

	private void write(GenericItem item, StringBuilder out) {
		// A nameless item's value is appended unescaped so that a CDATA section keeps its markup;
		// a null value writes nothing.
		if (item.getName() == null) {
			if (item.getValue() != null) {
				out.append(item.getValue());
			}
			return;
		}
		out.append('<').append(item.getName());
		for (GenericItem attr : item.getAllAttributes()) {
			out.append(' ').append(attr.getName()).append("=\"");
			escape(attr.getValue(), true, out);
			out.append('"');
		}
		String value = item.getValue();
		// An empty string counts as no value, so a childless block with value "" is written as
		// <a/>.
		boolean hasValue = value != null && value.length() > 0;
		boolean hasItems = item instanceof GenericBlock && ((GenericBlock) item).getItemCount() > 0;
		if (!hasValue && !hasItems) {
			out.append("/>");
			return;
		}
		out.append('>');
		if (hasValue) {
			escape(value, false, out);
		}
		if (hasItems) {
			for (GenericItem child : ((GenericBlock) item).getItems()) {
				write(child, out);
			}
		}
		out.append("</").append(item.getName()).append('>');
	}

	private static void escape(String text, boolean attribute, StringBuilder out) {
		if (text == null) {
			return;
		}
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			switch (c) {
			case '&':
				out.append("&amp;");
				break;
			case '<':
				out.append("&lt;");
				break;
			case '>':
				out.append("&gt;");
				break;
			case '"':
				// Attribute values are delimited by double quotes, so quotes are escaped there but
				// left as is in text.
				out.append(attribute ? "&quot;" : "\"");
				break;
			// A carriage return is always written as a reference, because a parser would otherwise
			// normalize it to a newline when the text is read back.
			case '\r':
				out.append("&#13;");
				break;
			case '\n':
			case '\t':
				// an attribute value keeps them only as character references
				out.append(attribute ? "&#" + (int) c + ";" : String.valueOf(c));
				break;
			default:
				out.append(c);
			}
		}
	}
}
