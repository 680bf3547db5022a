/*
 * Tests XBlock, which binds fields marked with AnnXField to XML paths below the root named by
 * AnnXBlock. parseFields fills the fields from the tree given to setXmlSource, buildContent writes
 * them back as a GenericBlock, and split divides a block into parts no larger than a size limit.
 * Fields marked splittable are spread over the parts, a counter field numbers the parts, and
 * counterIndicators mark all parts but the last. The nested classes are the models that the tests
 * read, build and split.
 */
package com.ixlevik.xml.xparse;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;

import com.ixlevik.xml.ParserXML;

class XBlockTest {
	@AnnXBlock(root = { "Batch" })
	public static class Msg extends XBlock {
		// attr reads the attribute v of MsgId; the same path without attr, below, reads the
		// element's text.
		@AnnXField(path = { "Hdr", "MsgId" }, attr = "v")
		String version;
		@AnnXField(path = { "Hdr", "MsgId" })
		String msgId;
		// Arrays and lists collect every element that matches the path, in document order.
		@AnnXField(path = { "Tags", "Tag" })
		String[] tags;
		@AnnXField(path = { "Notes", "Note" })
		List<String> notes;
		@AnnXField(path = { "Count" })
		Integer count;
		@AnnXField(path = { "Created" })
		java.util.Date created;
		// emptyTag writes Urgent as an empty element when the value is true and writes nothing
		// when it is false.
		@AnnXField(path = { "Urgent" }, type = "emptyTag")
		Boolean urgent;
		// Fields whose type is another XBlock are read from the element's children, and the nested
		// block gets this block as its parent.
		@AnnXField(path = { "Debtor" })
		Party debtor;
		@AnnXField(path = { "Payments", "Payment" })
		Pmt[] payments;
		// This field has no annotation; it is set only by parseMsgId.
		String hooked;

		// parseFields calls this with the MsgId text; the test expects hooked to equal msgId.
		public void parseMsgId(String value) {
			hooked = value;
		}
	}

	@AnnXBlock(root = { "Party" })
	public static class Party extends XBlock {
		@AnnXField(path = { "Name" })
		String name;
	}

	@AnnXBlock(root = { "Pmt" })
	public static class Pmt extends XBlock {
		@AnnXField(path = { "Ref" })
		String ref;
		@AnnXField(path = { "Amt" })
		Integer amt;
	}

	@AnnXBlock(root = { "Batch" })
	public static class Split extends XBlock {
		@AnnXField(path = { "MsgId" })
		String msgId;
		// counter numbers the parts of a split: 1, 2 and so on.
		@AnnXField(path = { "Part" }, counter = true)
		Integer part;
		// Reading from the test, more is true on every part but the last and false on the last
		// one.
		@AnnXField(path = { "More" }, counterIndicators = { false, true })
		Boolean more;
		// Payments are the elements divided among the parts; the other fields are copied into each
		// part.
		@AnnXField(path = { "Payment" }, splittable = true)
		Pmt[] payments;
	}

	@AnnXBlock(root = { "Batches" })
	public static class Batches extends XBlock {
		// The array to split holds blocks that are themselves splittable, so splitting Batches
		// splits the inner Split blocks.
		@AnnXField(path = { "Batch" }, splittable = true)
		Split[] batches;
		@AnnXField(path = { "Party" })
		Set<Party> parties;
	}

	/**
	 * A subclass with no fields of its own, used to set a field declared on Party.
	 */
	public static class Creditor extends Party {
	}

	/**
	 * b&amp;c is stored escaped and must read as b&c; Created uses the yyyy-MM-dd form.
	 */
	static final String DOC = "<Batch><Hdr><MsgId v=\"2\">M-1</MsgId></Hdr><Tags><Tag>a</Tag><Tag>b&amp;c</Tag></Tags>"
			+ "<Notes><Note>n1</Note><Note>n2</Note></Notes><Count>7</Count><Created>2024-03-01</Created>"
			+ "<Debtor><Name>ACME</Name></Debtor><Payments><Payment><Ref>R1</Ref><Amt>10</Amt></Payment>"
			+ "<Payment><Ref>R2</Ref><Amt>20</Amt></Payment></Payments></Batch>";

	static <T extends XBlock> T read(T block, String xml) {
		// The source must be set before parseFields, which reads from it.
		block.setXmlSource(ParserXML.parseXml(xml, false));
		block.parseFields();
		return block;
	}

	static Split splitMessage(int payments) {
		// n payments give refs R1 to Rn with amounts 10, 20 and so on.
		StringBuilder doc = new StringBuilder("<Batch><MsgId>M-1</MsgId><Part>1</Part><More>false</More>");
		for (int i = 1; i <= payments; i++) {
			doc.append("<Payment><Ref>R").append(i).append("</Ref><Amt>").append(i * 10).append("</Amt></Payment>");
		}
		return read(new Split(), doc.append("</Batch>").toString());
	}

	@Test
	void j24ReadsParsedDocumentAndBuildsItBack() {
		Msg msg = read(new Msg(), DOC);
		assertEquals("2", msg.version);
		assertEquals("M-1", msg.msgId);
		assertEquals("M-1", msg.hooked);
		assertArrayEquals(new String[] { "a", "b&c" }, msg.tags);
		assertEquals(Arrays.asList("n1", "n2"), msg.notes);
		assertEquals(7, msg.count);
		assertEquals("2024-03-01", new java.text.SimpleDateFormat("yyyy-MM-dd").format(msg.created));
		assertEquals("ACME", msg.debtor.name);
		// The nested Party's parent is the message that holds it.
		assertSame(msg, msg.debtor.getParent());
		assertEquals(2, msg.payments.length);
		assertEquals(20, msg.payments[1].amt);

		// Building from the fields gives back DOC exactly: same element order, same attribute and
		// same escaping.
		assertEquals(DOC, ParserXML.toString(msg.buildContent()));
		// The debug text lists name = value lines in field order and goes into nested blocks, so
		// it ends with the last payment.
		String debug = msg.toDebugString();
		assertTrue(debug.startsWith("version = 2\nmsgId = M-1\n"), debug);
		assertTrue(debug.contains("count = 7\n") && debug.contains("name = ACME\n") && debug.endsWith("ref = R2\namt = 20\n"), debug);
	}

	@Test
	void buildWritesEmptyTagsAttributesAndSkipsEmptyArrays() {
		Msg msg = new Msg();
		msg.version = "3";
		msg.urgent = Boolean.TRUE;
		// An array holding only null produces no Payments element.
		msg.payments = new Pmt[] { null };
		// MsgId has no text but keeps its attribute, so it is written as an empty tag.
		assertEquals("<Batch><Hdr><MsgId v=\"3\"/></Hdr><Urgent/></Batch>", ParserXML.toString(msg.buildContent()));
		msg.urgent = Boolean.FALSE;
		msg.version = null;
		// With urgent false and nothing else set, nothing is written and buildContent returns
		// null.
		assertNull(msg.buildContent(), "nothing to build");
	}

	@Test
	void j25SplitsWithinTheSizeSettingCounters() {
		Split whole = splitMessage(7);
		int limit = 250;
		assertTrue(whole.size() > limit);
		// Seven payments are over 250; the result has two parts, each at most 250 in size.
		XBlock[] parts = whole.split(limit);
		assertEquals(2, parts.length);
		List<String> refs = new ArrayList<>();
		for (int i = 0; i < parts.length; i++) {
			Split part = (Split) parts[i];
			assertTrue(part.size() <= limit, part.toString());
			assertEquals("M-1", part.msgId);
			// Counters run 1, 2, and more is true on the first part and false on the last.
			assertEquals(i + 1, part.part);
			assertEquals(i < parts.length - 1, part.more);
			// Each part's own XML source matches what its fields build.
			assertEquals(ParserXML.toString(part.getXmlSource()), ParserXML.toString(part.buildContent()));
			for (Pmt p : part.payments) {
				refs.add(p.ref);
				// Payments moved into a part get that part as their parent, and across the parts
				// they keep their original order.
				assertSame(part, p.getParent());
			}
		}
		assertEquals(Arrays.asList("R1", "R2", "R3", "R4", "R5", "R6", "R7"), refs);
	}

	@Test
	void splitEdgeCases() {
		Split small = splitMessage(4);
		int whole = small.size();
		// A limit equal to the full size gives one part, which is a new object equal in content.
		XBlock[] same = small.split(whole);
		assertEquals(1, same.length);
		assertNotSame(small, same[0]);
		assertEquals(small.toString(), same[0].toString());
		// A limit of 0 also gives a single part.
		assertEquals(1, small.split(0).length);

		// With a limit of 200, the first part takes R1 and R2 and the two payments left fit
		// together in the second part.
		XBlock[] rest = small.split(200);
		assertEquals(2, rest.length, "the elements left after the first part fit together in one");
		assertEquals(2, ((Split) rest[1]).payments.length);
		assertEquals("R4", ((Split) rest[1]).payments[1].ref);

		// A limit of 1 is smaller than any payment, so each payment forms its own part: four
		// parts, numbered up to 4.
		XBlock[] single = small.split(1);
		assertEquals(4, single.length, "an element too big alone goes alone");
		assertEquals(4, ((Split) single[3]).part);
		assertEquals(Boolean.FALSE, ((Split) single[3]).more);
		assertEquals(Boolean.TRUE, ((Split) single[2]).more);

		Batches batches = new Batches();
		batches.batches = new Split[] { splitMessage(7) };
		// Splitting Batches splits the inner batch, and the original Split still holds all seven
		// payments.
		assertTrue(batches.split(250).length > 1);
		assertEquals(7, batches.batches[0].payments.length, "the block split is left as it was");
	}

	@Test
	void bindsSetsOfBlocksAndInheritedFields() throws Exception {
		String doc = "<Batches><Party><Name>B</Name></Party><Party><Name>A</Name></Party></Batches>";
		// Two parties read into a Set, one per Party element.
		Batches batches = read(new Batches(), doc);
		assertEquals(2, batches.parties.size());
		// The rebuilt document keeps B before A, so the Set filled by parseFields keeps document
		// order.
		assertEquals(doc, ParserXML.toString(batches.buildContent()));

		Creditor creditor = new Creditor();
		// A Field declared on Party sets the inherited field on a Creditor.
		ObjectUtilities.setFieldValue(creditor, "ACME", Party.class.getDeclaredField("name"));
		assertEquals("ACME", creditor.name);
	}
}
