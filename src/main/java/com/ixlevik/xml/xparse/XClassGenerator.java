/*
 * Reads an XML Schema file through ParserXML and writes Java source files whose nested static
 * classes and annotated public fields mirror the schema's complex types and elements. The public
 * generate() parses the schema and hands its root block to the private generate, which opens a
 * "<Name>Document" file when the block holds an element. It then sends each child to process,
 * which dispatches includes, elements, complex types and simple types; complex types call process
 * again on their sequence children. The types map and the depth counter are shared across this
 * whole walk, so a simple type must be processed before an element that names it. Every writer
 * opened is kept in allFiles so generate() can close them all at the end.
 */
package com.ixlevik.xml.xparse;

import com.ixlevik.xml.EntityResolver;
import com.ixlevik.xml.GenericBlock;
import com.ixlevik.xml.GenericItem;
import com.ixlevik.xml.ParserXML;
import com.ixlevik.xml.XMLLogger;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.TreeMap;

/**
 * This is the class which is responsible for generating the classes that are populated.
 * It takes the XML Schema Definition file as input and populates XBlock classes for them.
 *
 */

public class XClassGenerator {
	/**
	 * Namespace declarations start with this; the text after "xmlns:" becomes the prefix used to
	 * match every XSD item name.
	 */
	public static final String ATTR_XMLNS = "xmlns";
	public static final String ATTR_SCHEMA_LOCATION = "schemaLocation";
	public static final String ATTR_NAME = "name";
	public static final String ATTR_TYPE = "type";
	public static final String ATTR_BASE = "base";

	public static final String ATTR_MAX_OCCURS = "maxOccurs";

	public static final String ATTR_MIN_OCCURS = "minOccurs";

	public static final String XSD_INCLUDE = "include";

	public static final String XSD_ELEMENT = "element";
	
	public static final String XSD_SIMPLE_TYPE = "simpleType";

	public static final String XSD_COMPLEX_TYPE = "complexType";

	public static final String XSD_SEQUENCE = "sequence";

	public static final String XSD_RESTRICTION = "restriction";
	
	private String schemaFileName;
	
	private String inputFilePath;
	
	private String outputFilePath;
	
	/**
	 * Written as the superclass of every generated nested class, so it must be set before
	 * generate() runs.
	 */
	private String xBlockBaseClass = "XBlock";
	
	/**
	 * Collects every writer that newFile opens, so generate() can close all of them, including
	 * those opened for included schemas.
	 */
	private ArrayList<Writer> allFiles = new ArrayList<Writer>();

	/**
	 * Nesting level of the output; getIndent turns it into that many tabs, and it is raised around
	 * each field and each class body.
	 */
	private int depth = 0;
	
	public XClassGenerator(String inputFilePath, String outputFilePath, String schemaFileName) { 
		this.inputFilePath = inputFilePath;
		this.outputFilePath = outputFilePath;
		this.schemaFileName = schemaFileName;
	}
	
	/**
	 * Maps qualified XSD type names such as "xs:string" to Java type names; generate and
	 * generateSimpleType fill it, and generateElement reads it.
	 */
	private TreeMap<String, String> types = new TreeMap<String, String>();

	/**
	 * Matches only the qualified form: with prefix "xs" and value "element", only "xs:element" is
	 * equal; with an empty prefix the string compared is ":element".
	 */
	private boolean isEqual(String xs, String xsdValue, String itemName) {
		return (xs + ":" + xsdValue).equals(itemName);
	}
	
	/**
	 * Resolves fileName against inputFilePath and returns null, after logging, when the file is
	 * missing or parsing fails; a close failure after a successful parse is rethrown unchecked.
	 */
	private GenericBlock getRoot(String fileName) {
		FileReader fr = null;
		try {
			fr = new FileReader(this.inputFilePath + "/" + fileName);
		} catch (FileNotFoundException fnfe) {
			XMLLogger.error("File not found. " + fnfe.getMessage(), fnfe);
			return null;
		}
		
        ParserXML parser = new ParserXML();
        // Entity references are resolved against this fixed relative directory, independent of
        // inputFilePath.
        parser.setResolver(new EntityResolver("./test/xparse/files/"));
        parser.setUseSchemaValidation(false);
        if (!parser.parse(fr)) {
            XMLLogger.info("Could not parse XML file.");
            try {
				fr.close();
			} catch (IOException ioe) {
	            XMLLogger.debug("Failed to close file reader", ioe);
			}
            return null;
        }

        try {
			fr.close();
		} catch (IOException ioe) {
			throw new RuntimeException(ioe);
		}
        return parser.getRootBlock();
	}

	/**
	 * FileWriter truncates any existing file of that name under outputFilePath; the writer is
	 * registered before it is returned so it is always closed later.
	 */
	private Writer newFile(String fileName) throws IOException {
		String fName = this.outputFilePath + "/" + fileName + ".java";
		File file = new File(fName);
		Writer output = new BufferedWriter(new FileWriter(file));
		XMLLogger.info("New Class: " + fName);
		allFiles.add(output);
		return output;
	}
	
	protected String getIndent() {
		StringBuilder indent = new StringBuilder();
		for(int i = 0; i < depth; i++) {
			indent.append("\t");
		}
		return indent.toString();
	}
	
	protected void updateTypes(String key, String value) {
		types.put(key, value);
	}
	
	/**
	 * The finally block closes every opened writer even when generation throws; close failures are
	 * only logged, so one failing writer does not stop the rest.
	 */
	public void generate() {
		GenericBlock root = getRoot(schemaFileName);
		try {
			generate(root, null);
		} finally {
			for(Writer writer : allFiles) {
				try {
					writer.close();
				} catch (IOException ioe) {
		            XMLLogger.debug("Failed to close writer", ioe);					
				}
			}			
		}
	}
		
	/**
	 * The prefix comes from the last attribute longer than "xmlns", e.g. "xmlns:xs" gives "xs";
	 * without one it stays empty. The built-in mappings are re-registered under that prefix on
	 * each call, including each included schema.
	 */
	private void generate(GenericBlock root, Writer output) {
		String xs = "";
		for(GenericItem attr : root.getAllAttributes()) {
			if (attr.getName().startsWith(ATTR_XMLNS) && (attr.getName().length() > ATTR_XMLNS.length())) {
				xs = attr.getName().substring(ATTR_XMLNS.length() + 1);
			}
		}
		
		updateTypes(xs + ":string", "String");
		updateTypes(xs + ":date", "java.util.Date");
		updateTypes(xs + ":decimal", "java.math.BigDecimal");
		updateTypes(xs + ":integer", "java.math.BigInteger");
		
		GenericItem rootElement = root.findFirstItem(xs + ":" + XSD_ELEMENT);
		Writer writer = output;
		boolean isRootElement = false;
		// A wrapper class is opened only when an element was found; for example, element name
		// "order" produces OrderDocument.java. Otherwise children are written into the caller's
		// writer.
		if (!rootElement.isError()) {
			isRootElement = true;
			String rootElementName = rootElement.getAttribute(ATTR_NAME);
			String className = ObjectUtilities.toJavaIdentifier(rootElementName, true) + "Document";
			try {
				writer = newFile(className);
				writer.write("package gsrs.schema.participantReconciliation.impl;\n\n");
				writer.write("import com.ixlevik.xml.xparse.*;\n\n");
				writer.write("public class " + className + " {\n\n");
			} catch (IOException ioe) { throw new RuntimeException(ioe); }
		}
		
		for (GenericItem item : root.getItems()) {
			process(item, xs, writer);
		}
		
		try {
			// Only the wrapper this call opened is closed here; the writer itself stays open until
			// the public generate() closes it.
			if (isRootElement) {
				if (writer != null) {
					writer.write("}\n");
				}
			}
		} catch (IOException ioe) { throw new RuntimeException(ioe); }
	}

	/**
	 * Uses an inline complex type first (which also writes its nested class), then an inline
	 * simple type, then the type attribute looked up in types. An unknown "tns:Address" falls back
	 * to "tnsAddress", since ':' is not an identifier character.
	 */
	private void generateElement(GenericItem element, String xs, Writer output) {
		String name = ObjectUtilities.toJavaIdentifier(element.getAttribute(ATTR_NAME), false);
		XMLLogger.info(name);
		String type = null;
		GenericItem ct, st;
		// First tries to find definition in the current item
		ct = element.findFirstItem(xs + ":" + XSD_COMPLEX_TYPE);
		st = element.findFirstItem(xs + ":" + XSD_SIMPLE_TYPE);
		if (!ct.isError()) {
			type = generateComplexType(ct, xs, name, output);
		} else if (!st.isError()) {
			type = generateSimpleType(st, xs, output);
		} else {
			// Otherwise, try to get the type from the global list of types
			String typeAttr = element.getAttribute(ATTR_TYPE);
			type = types.get(typeAttr);
			if (type == null) {
				// Resulting trying to just make up a name Java can handle
				type = ObjectUtilities.toJavaIdentifier(typeAttr, false);
			}
		}
		
		String nameAttr = element.getAttribute(ATTR_NAME);
		String maxOccurs = element.getAttribute(ATTR_MAX_OCCURS);
		boolean isArray = false;
		if (maxOccurs != null) {
			// Any maxOccurs present and other than "1" gives an array, so "unbounded" and "5" both
			// give one, while a missing value or "1" gives a single field.
			isArray = "unbounded".compareToIgnoreCase(maxOccurs) == 0 || !"1".equals(maxOccurs);
		}
		depth += 1;
		try {
				// The annotation keeps the raw XML element name, while the field name is converted
				// by toJavaVariable.
				output.write(getIndent() + "@AnnXField(path={\"" + nameAttr + "\"})\n");
				output.write(getIndent() + "public " + type + (isArray ? "[]" : "") + " " + ObjectUtilities.toJavaVariable(name) + ";\n\n");
		} catch (IOException ioe) { throw new RuntimeException(ioe);} 			
		
		depth -= 1;
	}

	/**
	 * When called from process, name is null and the type's own name attribute is used; if that is
	 * also missing, no class wrapper is written and the sequence children go into the enclosing
	 * class at the current depth.
	 */
	private String generateComplexType(GenericItem ct, String xs, String name, Writer output) {
		String tname = name;
		if (tname == null) {
			tname = ct.getAttribute(ATTR_NAME);
		}
		String typeName = ObjectUtilities.toJavaIdentifier(tname, true);
		boolean generateClass = false;
		GenericItem seq;
		if (typeName != null) {
			generateClass = true;
			XMLLogger.info(typeName);
			// For an inline type the parent is the enclosing element, so its name becomes the
			// block root; otherwise the Java type name is used.
			String rootPath = ct.getParent().getAttribute(ATTR_NAME);
			if (rootPath == null) {
				rootPath = typeName;
			}
			depth += 1;
			try {
				output.write(getIndent() + "@AnnXBlock(root={\"" + rootPath + "\"})\n");
				output.write(getIndent() + "public static class " + typeName + " extends " + xBlockBaseClass + " {\n\n");
			} catch (IOException ioe) { throw new RuntimeException(ioe);} 
		}
		
		GenericBlock bct = (GenericBlock)ct;
		seq = bct.findFirstItem(xs + ":" + XSD_SEQUENCE);
		if (!seq.isError()) {
			// Sequence children are processed recursively, so their elements become fields of this
			// class and inline complex types become inner classes.
			for (GenericItem item : ((GenericBlock)seq).getItems()) {
				process(item, xs, output);
			}
		}
		
		if (generateClass) {
			try { 
				output.write(getIndent() + "}\n\n");
			} catch (IOException ioe) { throw new RuntimeException(ioe);} 
			// Depth is lowered only after the closing brace is written, so the brace lines up with
			// the class header.
			depth -= 1;
		}
		return typeName;
	}
	
	/**
	 * For a restriction on string, date, decimal, integer or byte, both the type's name and the
	 * base are mapped to the Java type; e.g. name "Code" with base "xs:string" registers "Code" as
	 * "String". A named type returns its identifier form, and an anonymous one returns the Java
	 * type of its base.
	 */
	private String generateSimpleType(GenericItem st, String xs, Writer output) {
        // Named types are registered under their name attribute, as element type attributes name them.
        String typeName = st.getAttribute(ATTR_NAME);
        String name = ObjectUtilities.toJavaIdentifier(typeName, false);
        GenericItem restriction = st.findFirstItem(xs + ":" + XSD_RESTRICTION);
        String base = restriction.getAttribute(ATTR_BASE);
        if (isEqual(xs, "string", base)) {
        	if (name != null) {
        		updateTypes(typeName, "String");
        	}
        	updateTypes(base, "String");        	
        } else if (isEqual(xs, "date", base)) {
        	if (name != null) {
        		updateTypes(typeName, "java.util.Date");
        	}
        	updateTypes(base, "java.util.Date");        	
        } else if (isEqual(xs, "decimal", base)) {
        	if (name != null) {
        		updateTypes(typeName, "java.math.BigDecimal");
        	}
        	updateTypes(base, "java.math.BigDecimal");        	
        } else if (isEqual(xs, "integer", base)) {
        	if (name != null) {
        		updateTypes(typeName, "java.math.BigInteger");
        	}
        	updateTypes(base, "java.math.BigInteger");        	
		} else if (isEqual(xs, "byte", base)) {
			if (name != null) {
				updateTypes(typeName, "Byte");
			}
			updateTypes(base, "Byte");
		}
		if (name == null) {
			name = types.get(base);
		}
		// TreeMap does not accept null keys
    	XMLLogger.info(name + ":" + (name != null ? types.get(name) : null));
        return name;
	}
	
	/**
	 * Items of any other kind are ignored. An include parses the schemaLocation file from
	 * inputFilePath and generates into the same writer, sharing the types map.
	 */
	private void process(GenericItem item, String xs, Writer output) {
		String itemName = item.getName();
		
		if (isEqual(xs, XSD_INCLUDE, itemName)) {
			generate(getRoot(item.getAttribute(ATTR_SCHEMA_LOCATION)), output);
		} else if (isEqual(xs, XSD_ELEMENT, itemName)) {
			generateElement(item, xs, output);
		} else if (isEqual(xs, XSD_COMPLEX_TYPE, itemName)) {
			generateComplexType(item, xs, null, output);
		} else if (isEqual(xs, XSD_SIMPLE_TYPE, itemName)) {
			generateSimpleType(item, xs, output);
		}       
	}

	public String getSchemaFileName() {
		return schemaFileName;
	}

	public void setSchemaFileName(String schemaFileName) {
		this.schemaFileName = schemaFileName;
	}

	public String getInputFilePath() {
		return inputFilePath;
	}

	public void setInputFilePath(String inputFilePath) {
		this.inputFilePath = inputFilePath;
	}

	public String getOutputFilePath() {
		return outputFilePath;
	}

	public void setOutputFilePath(String outputFilePath) {
		this.outputFilePath = outputFilePath;
	}

	public String getxBlockBaseClass() {
		return xBlockBaseClass;
	}

	public void setxBlockBaseClass(String xBlockBaseClass) {
		this.xBlockBaseClass = xBlockBaseClass;
	}


	
	
}
