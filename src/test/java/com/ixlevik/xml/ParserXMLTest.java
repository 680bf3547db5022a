/*
 * Tests ParserXML on input given as a string, as bytes in a given charset and as a stream. It also
 * covers errors with line and column, the trim step that drops text around the root while keeping
 * a BOM, the merging of repeated errors, schema validation with schemas resolved from the
 * classpath, building XML with a namespace and schema location, and XSL transformation. Most tests
 * turn schema validation off; only the schema test leaves it on.
 */
package com.ixlevik.xml;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Collection;

import org.junit.jupiter.api.Test;
import org.xml.sax.SAXParseException;

class ParserXMLTest {
	/**
	 * Text before the root element and after its end tag, which parsing is expected to skip.
	 */
	static final String DOC = "junk <Doc xmlns=\"urn:t\" id=\"1\"><Hdr><Id>A&lt;1</Id><Empty/></Hdr>"
			+ "<Note><![CDATA[<raw> & stuff]]></Note><Item n=\"1\">one</Item><Item n=\"2\">two</Item></Doc>\n trailing";
	/**
	 * The expected output of DOC: the stray text is gone, id is written before xmlns, &lt; stays
	 * escaped and CDATA is kept as is.
	 */
	static final String XML = "<Doc id=\"1\" xmlns=\"urn:t\"><Hdr><Id>A&lt;1</Id><Empty/></Hdr>"
			+ "<Note><![CDATA[<raw> & stuff]]></Note><Item n=\"1\">one</Item><Item n=\"2\">two</Item></Doc>";

	static ParserXML parser() {
		ParserXML p = new ParserXML();
		// Schema validation is off because these documents have no schema.
		p.setUseSchemaValidation(false);
		return p;
	}

	static String batch() throws IOException {
		try (InputStream in = ParserXMLTest.class.getResourceAsStream("/xml/batch.xml")) {
			// The resource is read as UTF-8 text, not parsed here.
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	@Test
	void j20ParsesStringUtf16BytesAndStreamAlike() throws IOException {
		ParserXML fromString = parser();
		assertTrue(fromString.parse(DOC), fromString.getErrorMessages());
		GenericBlock root = fromString.getRootBlock();
		// A string parse keeps the DOM Document behind the root block.
		assertNotNull(((GenericBlockDOM) root).getDocument().getDocumentElement());
		assertEquals(XML, ParserXML.toString(root));
		assertEquals("A<1", root.getItemByPath("Hdr", "Id").getValue());
		// CDATA is a nameless child item whose value includes the CDATA markers.
		GenericItem cdata = ((GenericBlock) root.getItemByPath("Note")).getItems().get(0);
		assertNull(cdata.getName());
		assertEquals("<![CDATA[<raw> & stuff]]>", cdata.getValue());
		// reduce keeps the last element, so the second Item, with n=2, shows that document order
		// is kept.
		assertEquals("2", root.findItemsByName("Item").stream().reduce((a, b) -> b).get().getAttribute("n"));

		ParserXML fromBytes = parser();
		// UTF-16BE bytes with a leading BOM are decoded correctly when given the charset name
		// "UTF-16"; the loop below does the same for UTF-32 in both byte orders.
		assertTrue(fromBytes.parse(("\uFEFF" + DOC).getBytes(StandardCharsets.UTF_16BE), "UTF-16"));
		assertEquals(XML, ParserXML.toString(fromBytes.getRootBlock()));
		for (String utf32 : new String[] { "UTF-32BE", "UTF-32LE" }) {
			assertTrue(fromBytes.parse(("\uFEFF" + DOC).getBytes(Charset.forName(utf32)), "UTF-32"), fromBytes.getErrorMessages());
			assertEquals(XML, ParserXML.toString(fromBytes.getRootBlock()));
		}

		ParserXML fromStream = parser();
		assertTrue(fromStream.parse(new ByteArrayInputStream(DOC.getBytes(StandardCharsets.UTF_8))));
		assertEquals(XML, ParserXML.toString(fromStream.getRootBlock()));
		// parseXml returns the root block directly.
		assertEquals("1", ParserXML.parseXml(XML, false).getAttribute("id"));
	}

	@Test
	void j20MalformedGivesFalseWithLineAndColumn() {
		ParserXML p = parser();
		assertFalse(p.parse("<a>\n <b></a>"));
		// A failed parse leaves no root block.
		assertNull(p.getRootBlock());
		XMLError error = p.getXmlErrors().iterator().next();
		assertEquals(2, error.getLineNumber());
		assertEquals(7, error.getColumnNumber());
		assertTrue(p.getErrorMessages().endsWith("[L:2, C:7]"), p.getErrorMessages());
		assertEquals(1, p.getErrors().size());

		// reset clears both error lists, so the same parser can be reused.
		p.reset();
		assertTrue(p.getErrors().isEmpty() && p.getXmlErrors().isEmpty());
		assertTrue(p.parse("<a/>"));
	}

	@Test
	void bomIsKeptWhileTextAroundIsTrimmed() throws Exception {
		byte[] le = ("\uFEFF  x <a><b>1</b></a> y").getBytes(StandardCharsets.UTF_16LE);
		// trim drops the text outside the first < and the last > but keeps the BOM, which tells
		// the decoder the byte order.
		byte[] trimmed = ParserXML.trim(le, "UTF-16");
		assertEquals("\uFEFF<a><b>1</b></a>", new String(trimmed, StandardCharsets.UTF_16LE));
		ParserXML p = parser();
		assertTrue(p.parse(le, "UTF-16"), p.getErrorMessages());
		assertEquals("<a><b>1</b></a>", ParserXML.toString(p.getRootBlock()));
		byte[] be = ("  x <a><b>1</b></a> y").getBytes(StandardCharsets.UTF_16BE);
		// Without a BOM, UTF-16 bytes are taken as big-endian.
		assertEquals("<a><b>1</b></a>", new String(ParserXML.trim(be, "UTF-16"), StandardCharsets.UTF_16BE), "no BOM: big-endian");
		byte[] whole = "<a/>".getBytes(StandardCharsets.UTF_8);
		// With nothing to trim and no charset, trim returns the same array, not a copy.
		assertSame(whole, ParserXML.trim(whole, null));
	}

	@Test
	void repeatedErrorsAreDropped() {
		ParserXML p = parser();
		SAXParseException e = new SAXParseException("bad", null, null, 3, 4);
		p.error(e);
		p.warning(e);
		p.fatalError(new SAXParseException("bad", null, null, 5, 4));
		Collection<XMLError> errors = p.getXmlErrors();
		assertEquals(2, errors.size());
		// An XMLError with code XML_ERROR_CODE and the same message, line and column equals the
		// stored one.
		XMLError first = new XMLError("XML_ERROR_CODE", "bad");
		first.setLineNumber(3);
		first.setColumnNumber(4);
		assertTrue(errors.contains(first));
		assertEquals(2, p.getErrors().size());
	}

	@Test
	void j21SchemaValidationWithIncludeFromClassPath() throws Exception {
		String valid = batch();
		// The invalid variant changes the amount to 10.505 and removes MsgId, and both faults must
		// appear in every path's messages.
		String invalid = valid.replace("10.50", "10.505").replace("<MsgId>M-1</MsgId>", "");
		for (String doc : new String[] { valid, invalid }) {
			ParserXML parsing = new ParserXML();
			parsing.setResolver(new ResourceResolver("xml/"));
			// Path one: parse with a namespace-to-schema mapping, where ResourceResolver loads
			// pay.xsd and its include from the classpath folder xml/.
			parsing.setSchemaLocationDefinitions("urn:ixlevik:test:pay pay.xsd");
			boolean parsed = parsing.parse(doc);

			ParserXML validating = new ParserXML();
			validating.setResolver(new ResourceResolver("xml/"));
			// Path two: the document names its schema in xsi:schemaLocation at a .invalid host
			// that cannot be reached, so validation passes only if the resolver supplies the
			// schema.
			String hinted = doc.replace("<Batch xmlns=\"urn:ixlevik:test:pay\">", "<Batch xmlns=\"urn:ixlevik:test:pay\" "
					+ "xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" "
					+ "xsi:schemaLocation=\"urn:ixlevik:test:pay http://example.invalid/pay.xsd\">");
			boolean validated = validating.validateWithSchema(new StringReader(hinted), null);

			ParserXML byPath = new ParserXML();
			byPath.setResolver(new EntityResolver("xml/"));
			// Path three: the schema is given as a file path, and EntityResolver handles what it
			// refers to.
			boolean validatedByPath = byPath.validateWithSchema(new StringReader(doc), "src/test/resources/xml/pay.xsd");

			// Identity comparison works here because doc is one of the two references in the
			// array.
			if (doc == valid) {
				assertTrue(parsed && validated && validatedByPath,
						parsing.getErrorMessages() + validating.getErrorMessages() + byPath.getErrorMessages());
				assertEquals("M-1", parsing.getRootBlock().getItemByPath("MsgId").getValue());
			} else {
				assertFalse(parsed || validated || validatedByPath);
				for (ParserXML p : new ParserXML[] { parsing, validating, byPath }) {
					assertTrue(p.getErrorMessages().contains("'10.505'"), p.getErrorMessages());
					assertTrue(p.getErrorMessages().contains("MsgId"), p.getErrorMessages());
				}
			}
		}
	}

	@Test
	void j22BuildsXmlWithNamespaceAndSchemaLocation() {
		GenericBlock batch = new GenericBlock("Batch");
		batch.addPath("M-1", true, "Hdr", "MsgId");
		batch.addPath("10.50", true, "Amt");
		try {
			// The namespace and the schema base path are static settings, so they are reset in
			// finally to keep them from reaching other tests.
			ParserXML.setXmlNs("urn:ixlevik:test:pay");
			ParserXML.setSchemaBasePath("http://example.org/xsd");
			String xml = ParserXML.buildXML(batch, "pay.xsd");
			assertEquals("<Batch xmlns=\"urn:ixlevik:test:pay\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\""
					+ " xsi:schemaLocation=\"urn:ixlevik:test:pay http://example.org/xsd/pay.xsd\">"
					+ "<Hdr><MsgId>M-1</MsgId></Hdr><Amt>10.50</Amt></Batch>", xml);
			// The built text survives a parse and rewrite unchanged.
			assertEquals(xml, ParserXML.toString(ParserXML.parseXml(xml, false)));
		} finally {
			ParserXML.setXmlNs("");
			ParserXML.setSchemaBasePath("");
		}
	}

	@Test
	void j23TransformsWithSaxonAndReportsBrokenStylesheet() throws Exception {
		ParserXML p = new ParserXML();
		EntityResolver resolver = new EntityResolver("xml/");
		String expected = "<Summary id=\"M-1\" total=\"15.75\"><Ref>R1</Ref><Ref>R2</Ref></Summary>";
		assertEquals(expected, p.transform(batch(), "batch-summary.xsl", resolver));
		// The variant with the extra true argument must give the same output.
		assertEquals(expected, p.transform(batch(), "batch-summary.xsl", resolver, true));
		// Stylesheet failures are returned as text starting with "Parser Error: ", not thrown.
		assertTrue(p.transform(batch(), "broken.xsl", resolver).startsWith("Parser Error: "));
		// A stylesheet the resolver cannot find is reported by name, together with the folder that
		// was searched.
		assertEquals("Parser Error: Cannot find missing.xsl in xml/", p.transform(batch(), "missing.xsl", resolver));
	}
}
