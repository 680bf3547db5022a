/*
 * Checks GenericBlock, the element tree that ParserXML produces and writes out. The tests cover
 * lookups that return error items instead of null, addPath building and merging paths, the
 * escaping done when the tree is written, and Java serialization of a parsed tree.
 */
package com.ixlevik.xml;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import org.junit.jupiter.api.Test;

class GenericBlockTest {

	@Test
	void lookupsReturnErrorItemsNeverNull() {
		// The tree is r, then b with text, b with attribute x and child c, then the empty i. The
		// first b is a plain item and the second b is a block.
		GenericBlock root = ParserXML.parseXml("<r><b>text</b><b x=\"1\"><c>1</c></b><i/></r>", false);
		// A missing name gives an item flagged as error, whose attributes read as null, so chained
		// calls do not need null checks.
		assertTrue(root.findFirstItem("none").isError());
		assertNull(root.findFirstItem("none").getAttribute("x"));
		assertTrue(root.findFirstBlock("i").isError(), "a plain item is no block");
		// findFirstBlock skips the first b, a plain item, and finds the block with x=1;
		// findFirstItem at 466 returns the first b.
		assertEquals("1", root.findFirstBlock("b").getAttribute("x"));
		assertEquals("text", root.findFirstItem("b").getValue());
		assertEquals("1", root.getItemByPath("b", "c").getValue(), "the path walks blocks");
		// If any step of a path is missing, or is an item with no children, the result is an error
		// item.
		assertTrue(root.getItemByPath("b", "none", "c").isError());
		assertTrue(root.getItemByPath("i", "c").isError());
		assertTrue(root.findFirstItem("i").findFirstItem("c").isError());
		assertSame(root, root.findFirstBlock("b").getParent());
		// Both b elements count as items, but only the one with a child counts as a block.
		assertEquals(2, root.findItemsByName("b").size());
		assertEquals(1, root.findBlocks("b").size());
	}

	@Test
	void addPathReusesWithTrueAndAppendsWithFalse() {
		GenericBlock root = new GenericBlock("r");
		// An empty value still creates the Amt element, so the attribute can be set before a value
		// is given.
		root.addPath("", true, "Amt");
		root.getItemByPath("Amt").setAttribute("Ccy", "EUR");
		// true reuses the existing Amt, so 5 becomes its value and Ccy is kept.
		root.addPath("5", true, "Amt");
		// false appends only the last step: both calls share one Tags, which ends up with two Tag
		// elements.
		root.addPath("a", false, "Tags", "Tag");
		root.addPath("b", false, "Tags", "Tag");
		root.addPath("1", true, "Hdr", "Id");
		// true on an existing path overwrites: Id ends as 2, not as a second Id.
		root.addPath("2", true, "Hdr", "Id");
		GenericBlock child = new GenericBlock("Party");
		child.addPath("ACME", true, "Name");
		// A block added at a path takes the path's last name, so the Party's Name ends up under
		// Debtor.
		root.addPath(child, false, "Parties", "Debtor");
		GenericBlock more = new GenericBlock("Other");
		more.setAttribute("id", "7");
		more.addPath("X", true, "Bic");
		// true merges this block into the existing Debtor: its attribute id and child Bic are
		// added next to Name.
		root.addPath(more, true, "Parties", "Debtor");
		assertEquals("<r><Amt Ccy=\"EUR\">5</Amt><Tags><Tag>a</Tag><Tag>b</Tag></Tags><Hdr><Id>2</Id></Hdr>"
				+ "<Parties><Debtor id=\"7\"><Name>ACME</Name><Bic>X</Bic></Debtor></Parties></r>",
				ParserXML.toString(root));

		// Adding a child under the item Amt turns it into a block that keeps its text 5 and its
		// attribute Ccy.
		root.addPath("c", true, "Amt", "Sub");
		assertEquals("<Amt Ccy=\"EUR\">5<Sub>c</Sub></Amt>", ParserXML.toString((GenericBlock) root.getItemByPath("Amt")),
				"an item on the way becomes a block keeping its attributes");
		root.addPath("", true, "P");
		root.getItemByPath("P").setAttribute("a", "1");
		GenericBlock party = new GenericBlock("Party");
		party.addPath("ACME", true, "Name");
		// Merging a block into the plain item P keeps P's attribute a and adds Name.
		root.addPath(party, true, "P");
		assertEquals("<P a=\"1\"><Name>ACME</Name></P>", ParserXML.toString((GenericBlock) root.getItemByPath("P")));
	}

	@Test
	void visitorEscapesTextAndAttributesAndWritesCdataRaw() {
		GenericBlock root = new GenericBlock("r");
		// Attribute values escape <, ", &, > and turn newline and tab into character references;
		// the apostrophe is written as is.
		root.setAttribute("a", "x<\"&'>\n\ty");
		root.addPath("1 < 2 & \"3\" > 0\r", true, "t");
		// An item with a null name is written raw, which is how CDATA sections are held.
		root.add(new GenericItem(null, "<![CDATA[<raw>&]]>"));
		// A null value gives an empty tag, <e/>.
		root.addPath((String) null, true, "e");
		String xml = ParserXML.toString(root);
		assertEquals("<r a=\"x&lt;&quot;&amp;'&gt;&#10;&#9;y\"><t>1 &lt; 2 &amp; \"3\" &gt; 0&#13;</t><![CDATA[<raw>&]]><e/></r>", xml);
		// Parsing the output gives back the original strings, including the newline, tab and
		// carriage return.
		GenericBlock back = ParserXML.parseXml(xml, false);
		assertEquals("x<\"&'>\n\ty", back.getAttribute("a"));
		assertEquals("1 < 2 & \"3\" > 0\r", back.findFirstItem("t").getValue());
	}

	@Test
	void serializedTreeKeepsItemsAndDropsDocument() throws Exception {
		ParserXML p = new ParserXML();
		p.setUseSchemaValidation(false);
		assertTrue(p.parse("<r><b><c k=\"v\">1</c></b></r>"));
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
			// The root of a parse is a GenericBlockDOM, which carries the DOM Document.
			out.writeObject(p.getRootBlock());
		}
		GenericBlockDOM copy = (GenericBlockDOM) new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();
		// The Document is not restored after deserialization, but the items, attributes and parent
		// links are.
		assertNull(copy.getDocument());
		assertEquals("<r><b><c k=\"v\">1</c></b></r>", ParserXML.toString(copy));
		assertSame(copy.findFirstBlock("b"), copy.getItemByPath("b", "c").getParent());
	}
}
