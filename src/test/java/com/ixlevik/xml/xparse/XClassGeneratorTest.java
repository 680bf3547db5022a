/*
 * Generates Java sources from pay.xsd under src/test/resources/xml into a temporary directory and
 * checks the generated field declarations. It then compiles them with the system Java compiler and
 * loads the result through a child class loader. Next it binds batch.xml into a generated Batch
 * instance through setXmlSource and parseFields, and checks the typed field values. Last, it
 * rebuilds the XML with buildContent and compares it with the input.
 */
package com.ixlevik.xml.xparse;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.lang.reflect.Field;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.tools.ToolProvider;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.ixlevik.xml.ParserXML;

class XClassGeneratorTest {

	@Test
	void j27GeneratedClassesCompileAndBindBothWays(@TempDir Path dir) throws Exception {
		new XClassGenerator("src/test/resources/xml", dir.toString(), "pay.xsd").generate();
		Path source = dir.resolve("BatchDocument.java");
		String code = Files.readString(source);
		assertTrue(code.contains("public java.math.BigDecimal amt;") && code.contains("public Payment[] payment;")
				&& code.contains("public Byte priority;") && code.contains("public Party debtor;"), code);

		// Location of the compiled XBlock classes, given to the compiler as its class path so that
		// the generated source can refer to the library types.
		String classPath = new File(XBlock.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getPath();
		assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, "-d", dir.toString(), "-cp", classPath,
				source.toString()));
		// The parent is the test's own loader, so XBlock resolves to the same class on both sides
		// and the cast below works.
		try (URLClassLoader loader = new URLClassLoader(new URL[] { dir.toUri().toURL() }, getClass().getClassLoader())) {
			Class<?> batchClass = loader.loadClass("gsrs.schema.participantReconciliation.impl.BatchDocument$Batch");
			XBlock batch = (XBlock) batchClass.getDeclaredConstructor().newInstance();
			String doc = Files.readString(Path.of("src/test/resources/xml/batch.xml"));
			batch.setXmlSource(ParserXML.parseXml(doc, false));
			batch.parseFields();
			Object[] payments = (Object[]) batchClass.getField("payment").get(batch);
			assertEquals(2, payments.length);
			Field amt = payments[0].getClass().getField("amt");
			assertEquals(new java.math.BigDecimal("10.50"), amt.get(payments[0]));
			assertEquals(java.math.BigInteger.valueOf(2), batchClass.getField("count").get(batch));
			assertEquals(Byte.valueOf((byte) 3), batchClass.getField("priority").get(batch));

			// Drops the prologue before the root element, the default namespace declaration and
			// the whitespace between tags, which is the compact form buildContent is expected to
			// produce.
			String expected = doc.substring(doc.indexOf("<Batch")).replace(" xmlns=\"urn:ixlevik:test:pay\"", "")
					.replaceAll(">\\s+<", "><").trim();
			assertEquals(expected, ParserXML.toString(batch.buildContent()));
		}
	}
}
