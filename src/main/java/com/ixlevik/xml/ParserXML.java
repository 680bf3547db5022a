package com.ixlevik.xml;

import com.ixlevik.core.RuntimeProcessException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ConcurrentSkipListMap;

import javax.xml.XMLConstants;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;
import javax.xml.validation.Schema;
import javax.xml.validation.SchemaFactory;
import javax.xml.validation.Validator;

import org.apache.xerces.parsers.DOMParser;
import org.w3c.dom.Attr;
import org.w3c.dom.CDATASection;
import org.w3c.dom.Comment;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;
import org.w3c.dom.ls.LSResourceResolver;
import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

/**
 * Parser Class (Helper class for parsing information)
 * 
 */

@SuppressWarnings("deprecation")
public class ParserXML extends Parser implements ErrorHandler {
	private static String schemaBasePath = "";
	private static String xmlNs = "";
	private static String xmlNsXsi = "http://www.w3.org/2001/XMLSchema-instance";
	private boolean useSchemaValidation = true;
	private boolean createRepository = true;
	private EntityResolver resolver = null;
	protected boolean useTrim = true;

	public String getSchemaLocationDefinitions() {
		return schemaLocationDefinitions;
	}

	public void setSchemaLocationDefinitions(String schemaLocationDefinitions) {
		this.schemaLocationDefinitions = schemaLocationDefinitions;
	}

	public void setUseTrim(boolean trim) {
		useTrim = trim;
	}


	private String schemaLocationDefinitions = null;
	private boolean userSchemaCaching = true;

	private static final String xsdErrorCode = "XML_ERROR_CODE";

	private Collection<XMLError> xmlErrors = new ArrayList<XMLError>();

	/**
	 * XML schema language.
	 */
	private static final String xmlSchemaLanguage = "http://www.w3.org/2001/XMLSchema";

	static Map<String, Schema> schemaCache = new ConcurrentSkipListMap<String, Schema>();

	private String transformerImplCassName = "net.sf.saxon.TransformerFactoryImpl";

	private static Map<String, Object> xercesGrammarPool = new ConcurrentSkipListMap<String, Object>();

	/**
	 * Using the provided input, try to parse the raw input
	 * 
	 * @param p_input
	 *            The raw input
	 */
	public boolean parse(String p_input) {
		if (p_input == null) {
			addError("parse() called with null parameter");
			return false;
		}
		
		String result = p_input;
		if(useTrim) {
			result = trim(result);
		}

		fileContents = new StringBuffer(result);

		return parse(new StringReader(result));
	}

	/**
	 * Using the provided input, try to parse the raw input
	 * 
	 * @param fileStream
	 *            The raw input
	 */
	public boolean parse(InputStream fileStream) throws IOException {
		return parse(fileStream, null);
	}

	public boolean parse(InputStream stream, String encoding) throws IOException {
		if (useTrim) {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			byte[] buff = new byte[10000];
			int count;
			while ((count = stream.read(buff)) != -1) {
				baos.write(buff, 0, count);
			}

			stream.close();
			return parse(baos.toByteArray(), encoding);
		} else {
			InputSource isrc = new InputSource(stream);
			isrc.setEncoding(encoding);
			return parse(isrc);
		}
	}

	/**
	 * Using the provided input, try to parse the raw input
	 * 
	 * @param byteFileContents
	 *            The raw input
	 */
	public boolean parse(byte[] byteFileContents, String encoding) {
		if (byteFileContents == null) {
			addError("parse() called with null parameter");
			return false;
		}

		InputStream streamToUse = null;
		if (useTrim) {
			try {
				byte[] trimBytes = trim(byteFileContents, encoding);
				streamToUse = new ByteArrayInputStream(trimBytes);
			} catch (UnsupportedEncodingException e) {
				this.addError("unsupported encoding " + e);
				return false;
			}
		}
		if (streamToUse == null) {
			streamToUse = new ByteArrayInputStream(byteFileContents);
		}
		InputSource isrc = new InputSource(streamToUse);
		isrc.setEncoding(encoding);
		return parse(isrc);
	}

	public static int indexOf(byte[] bytes, byte[] startBytes) {
		return indexOf(bytes, startBytes, bytes.length);
	}

	public static int indexOf(byte[] bytes, byte[] startBytes, int compareLimit) {

		int startPos = 0;
		boolean aquire = false;
		int matchPos = 0;

		int end = Math.min(compareLimit, bytes.length);
		for (; startPos < end; startPos++) {
			if (bytes[startPos] == startBytes[matchPos]) {
				aquire = true;
				if (matchPos == startBytes.length - 1) {
					break;
				}
				matchPos++;
			} else {
				matchPos = 0;
				aquire = false;
			}

		}

		if (aquire && matchPos == startBytes.length - 1) {
			return startPos - matchPos;
		} else {
			return -1;
		}
	}

	/*
	 * Returns the position of the last occurrence of endBytes in bytes, or -1.
	 */
	static int lastIndexOf(byte[] bytes, byte[] endBytes) {

		int endPos = bytes.length - 1;
		boolean aquire = false;
		int matchPos = endBytes.length - 1;

		for (; endPos > 0; endPos--) {
			if (bytes[endPos] == endBytes[matchPos]) {
				aquire = true;
				if (matchPos == 0) {
					break;
				}
				matchPos--;
			} else {
				matchPos = endBytes.length - 1;
				aquire = false;
			}

		}

		if (aquire && matchPos == 0) {
			return endPos;
		} else {
			return -1;
		}

	}

	/**
	 * Using the provided reader, try to parse the raw input
	 * 
	 * @param reader
	 *            The input stream
	 */
	public boolean parse(Reader reader) {
		return parse(new InputSource(reader));
	}

	protected Object getNewParser() {
		return new DOMParser();
	}

	/**
	 * Using the provided reader, try to parse the input stream
	 * 
	 * @param inputSource
	 *            The input source
	 */
	public boolean parse(InputSource inputSource) {
		try {
			DOMParser myDOMParser = (DOMParser) getNewParser();

			myDOMParser.setFeature("http://xml.org/sax/features/namespaces", true);
			myDOMParser.setFeature("http://apache.org/xml/features/allow-java-encodings", true);
			myDOMParser.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			myDOMParser.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			myDOMParser.setFeature("http://xml.org/sax/features/external-general-entities", false);
			myDOMParser.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			myDOMParser.setFeature("http://xml.org/sax/features/validation", useSchemaValidation);
			myDOMParser.setFeature("http://apache.org/xml/features/validation/schema", useSchemaValidation);
			myDOMParser.setFeature("http://apache.org/xml/features/validation/schema-full-checking", useSchemaValidation);

			if (useSchemaValidation) {
				if (schemaLocationDefinitions != null && schemaLocationDefinitions.length() > 0) {
					myDOMParser.setProperty("http://apache.org/xml/properties/schema/external-schemaLocation",
							schemaLocationDefinitions);
				}

				if (userSchemaCaching) {
					myDOMParser.setProperty("http://apache.org/xml/properties/internal/grammar-pool", getSchemaCache());
				}
			}

			myDOMParser.setErrorHandler(this);

			if (resolver != null) {
				myDOMParser.setEntityResolver(resolver);
			}

			myDOMParser.parse(inputSource);

			if (!this.getErrors().isEmpty()) {
				return false;
			} else {
				if (this.createRepository) {
					Document doc = myDOMParser.getDocument();
					Element rootElement = doc.getDocumentElement();
					parsedList = new GenericBlockDOM(rootElement.getNodeName());
					((GenericBlockDOM) parsedList).setDocument(doc);
					parseAttributes(rootElement, parsedList);
					parseBlock(rootElement, parsedList);
				}
				return true;
			}
		} catch (Exception ex) {
			addError(ex);
		}
		return false;
	}

	/**
	 * Validate the input read from the reader against an XSD schema
	 * 
	 * @param reader
	 *            The input stream
	 * @param xsdFilePath
	 *            The XSD file path
	 */
	public boolean validateWithSchema(Reader reader, String xsdFilePath) {
		return validateWithSchema(reader, xsdFilePath, getResolver(), null);
	}

	/**
	 * Validate the input read from the reader against an XSD schema
	 * 
	 * @param reader
	 *            The input stream
	 * @param xsdFilePath
	 *            The XSD file path
	 * @param entityResolver
	 *            The input source resolver
	 * @param errorHandler
	 *            The XSD schema validation error handler
	 */
	public boolean validateWithSchema(Reader reader, String xsdFilePath, EntityResolver entityResolver,
			ErrorHandler errorHandler) {

		try {

			// 1. Lookup a factory for the W3C XML Schema language
			SchemaFactory xmlSchemaFactory = SchemaFactory.newInstance(xmlSchemaLanguage);

			Schema schema;

			String key = xsdFilePath == null ? "" : xsdFilePath;
			schema = schemaCache.get(key);
			if (schema == null) {
				if (xsdFilePath != null) {
					schema = xmlSchemaFactory.newSchema(new File(xsdFilePath));
				} else {
					schema = xmlSchemaFactory.newSchema();
				}
				schemaCache.put(key, schema);
			}

			// 3. Get a validator from the schema.
			Validator validator = schema.newValidator();

			// Disallow external DTDs in the validated document, where the implementation supports it
			try {
				validator.setProperty(XMLConstants.ACCESS_EXTERNAL_DTD, "");
			} catch (SAXException e) {
				// property not supported by this validator implementation
			}

			// Set up the resource resolver to handle imports/includes
			if (entityResolver != null) {
				if (!(entityResolver instanceof LSResourceResolver)) {
					validator.setResourceResolver(new ResourceResolver(entityResolver.getHomeFolder()));
				} else {
					validator.setResourceResolver((LSResourceResolver) entityResolver);
				}
			}

			// 4. Check the document
			if (errorHandler != null) {
				validator.setErrorHandler(errorHandler);
			} else {
				validator.setErrorHandler(this);
			}

			validator.validate(new StreamSource(reader));
		} catch (Exception ex) {
			if (errorHandler != null) {
				try {
					errorHandler.fatalError(new SAXParseException("Failed running validation" + ex, null));
				} catch (SAXException e) {
					throw new RuntimeProcessException("Failed logging validation setup error to caller handler");
				}
			} else {
				this.addError(ex);
			}
			return false;
		}

		return this.getErrors().isEmpty();

	}

	/******************************************************************************
	 * Helper Methods Below
	 ******************************************************************************/

	/**
	 * Level by level, add the child nodes of a DOM element to the current block.
	 * CDATA sections become unnamed items, elements with a single text child
	 * become items, other elements become nested blocks.
	 * 
	 * @param p_elementNode
	 *            The DOM element whose children are processed.
	 * @param p_currBlock
	 *            The current parent block which is the parent of all elements at
	 *            this nest level.
	 */
	private boolean parseBlock(Node p_elementNode, GenericBlock p_currBlock) throws java.io.IOException {

		NodeList childlist = p_elementNode.getChildNodes();
		for (int i = 0; i < childlist.getLength(); i++) {
			Node tmpnode = childlist.item(i);
			if (tmpnode instanceof Text) {
				if (tmpnode instanceof CDATASection) {
					GenericItem aitem = new GenericItem(null, "<![CDATA[" + tmpnode.getNodeValue() + "]]>");
					p_currBlock.add(aitem);

				} else {
					// this is text node, do nothing
				}
			} else if (tmpnode instanceof Comment) {
				// comments are skipped

			} else if (tmpnode.hasChildNodes()) {
				NodeList tmplist = tmpnode.getChildNodes();
				Node tmpitem0 = tmplist.item(0);
				if (tmplist.getLength() == 1 && tmpitem0 instanceof Text && !(tmpitem0 instanceof CDATASection)) {
					GenericItem aitem = new GenericItem(tmpnode.getNodeName(), tmpitem0.getNodeValue());
					this.parseAttributes(tmpnode, aitem);
					p_currBlock.add(aitem);
				} else {
					GenericBlock abloc = new GenericBlock(tmpnode.getNodeName());
					this.parseAttributes(tmpnode, abloc);
					p_currBlock.add(abloc);
					parseBlock(tmpnode, abloc);
				}
			} else {
				String tag = tmpnode.getNodeName();
				if (tag != null && tag.length() > 0) {
					GenericItem aitem = new GenericItem(tag, "");
					this.parseAttributes(tmpnode, aitem);
					p_currBlock.add(aitem);
				}
			}
		}
		return true;
	}

	private void parseAttributes(Node tmpnode, GenericItem currItem) {
		NamedNodeMap nnm = tmpnode.getAttributes();
		if (nnm != null)
			for (int j = 0; j < nnm.getLength(); j++) {
				Node attr = nnm.item(j);
				if (attr instanceof Attr) {
					Attr attribute = (Attr) attr;
					currItem.setAttribute(attribute.getName(), attribute.getValue());
				}
			}
	}

	/**
	 * XSDErrorHandler error
	 */
	public void error(SAXParseException Message) {
		this.addError(Message);
	}

	/**
	 * XSDErrorHandler fatalError
	 */
	public void fatalError(SAXParseException Message) {
		this.addError(Message);
	}

	/**
	 * XSDErrorHandler warning
	 */
	public void warning(SAXParseException Message) {
		this.addError(Message);
	}

	/**
	 * Add error to the errors collection
	 * 
	 * @param exc
	 *            A XML parsing exception
	 */
	public void addError(Exception exc) {
		String excMessage = exc.getMessage();
		XMLError error = new XMLError(xsdErrorCode, excMessage);
		if (exc instanceof SAXParseException) {
			SAXParseException spe = (SAXParseException) exc;
			error.setColumnNumber(spe.getColumnNumber());
			error.setLineNumber(spe.getLineNumber());
			excMessage += " [L:" + error.getLineNumber() + ", C:" + error.getColumnNumber() + "]";
		}

		if (!this.xmlErrors.contains(error))
			this.xmlErrors.add(error);

		this.addError(excMessage);
	}

	/**
	 * Get the type of the file represented by string.
	 * 
	 * @return The file type (XML)
	 */
	public String getFileType() {
		return "xml";
	}

	public static GenericBlock parseXml(String xmlMessage, boolean useSchemaValidation) {
		ParserXML parser = new ParserXML();
		parser.setUseSchemaValidation(useSchemaValidation);
		parser.parse(xmlMessage);
		return parser.getRootBlock();
	}

	public static String buildXML(GenericBlock message, String schema) {

		if (xmlNs != null && xmlNs.length() > 0) {
			message.setAttribute("xmlns", xmlNs);
		}
		if (schema != null && schema.length() > 0) {
			message.setAttribute("xmlns:xsi", xmlNsXsi);
			message.setAttribute("xsi:schemaLocation", xmlNs + " " + schemaBasePath + schema);
		}
		return toString(message);
	}

	public static String toString(GenericBlock message) {
		return message.accept(new ToXmlVisitor());
	}

	public String transform(String input, String xslPath, EntityResolver entityResolver) {
		// get a transformer factory instance
		TransformerFactory tFactory = TransformerFactory.newInstance(transformerImplCassName, null);

		tFactory.setURIResolver(entityResolver);

		// create a transformer
		Transformer transformer = null;
		try {
			tFactory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
			// Strictly disable an access to external dtd
			tFactory.setAttribute(XMLConstants.ACCESS_EXTERNAL_DTD, "");
			// Strictly disable an access to external stylesheet
			tFactory.setAttribute(XMLConstants.ACCESS_EXTERNAL_STYLESHEET, "");

			// use the transformer factory to create a transformer for the stylesheet
			transformer = tFactory.newTransformer(entityResolver.resolve(xslPath, ""));
		} catch (TransformerConfigurationException tce) {
			XMLLogger.error("Parser error: ", tce);
			return "Parser Error: " + tce.getMessage();
		} catch (TransformerException te) {
			XMLLogger.error("Parser error: ", te);
			return "Parser Error: " + te.getMessage();
		}

		// Use StreamResult to transform to a string
		StringWriter sw = new StringWriter();

		// run transformation
		try {
			transformer.transform(new StreamSource(new StringReader(input)), new StreamResult(sw));
		} catch (TransformerException te) {
			XMLLogger.error("Parser error: ", te);
			return "Parser Error: " + te.getMessage();
		}

		return sw.getBuffer().toString();
	}

	public String transform(String input, String xslPath, EntityResolver entityResolver, boolean indent) {
		assert input != null;
		String in = input;
		if (indent) {
			in = in.replace('\n', ' ');
			in = in.replace('\r', ' ');
		}
		return transform(in, xslPath, entityResolver);
	}

	public static void setSchemaBasePath(String schemaBasePath) {
		if (schemaBasePath != null) {
			String sbp = schemaBasePath.trim();
			int len = sbp.length();
			if (len > 0) {
				if (sbp.charAt(len - 1) != '/') {
					sbp = sbp + '/';
				}
			}
			ParserXML.schemaBasePath = sbp;
		}
	}

	public static void setXmlNs(String xmlNs) {
		if (xmlNs != null)
			ParserXML.xmlNs = xmlNs;
	}

	public static void setXmlNsXsi(String xmlNsXsi) {
		if (xmlNsXsi != null)
			ParserXML.xmlNsXsi = xmlNsXsi;
	}

	public void addError(String error) {
		if (error == null) {
			super.addError("Unknown error.");
		} else if (!this.getErrors().contains(error))
			super.addError(error);
	}

	/**
	 * Controls whether xml schema validation will be used.
	 *
	 */
	public void setUseSchemaValidation(boolean useSchemaValidation) {
		this.useSchemaValidation = useSchemaValidation;
	}

	protected boolean getUseSchemaValidation() {
		return useSchemaValidation;
	}

	/**
	 * Controls whether warms grammar pool for further usage
	 */
	public boolean getUserSchemaCaching() {
		return userSchemaCaching;
	}

	public void setUserSchemaCaching(boolean userSchemaCaching) {
		this.userSchemaCaching = userSchemaCaching;
	}

	public void setCreateRepository(boolean createRepository) {
		this.createRepository = createRepository;
	}

	public boolean getCreateRepository() {
		return createRepository;
	}

	public static boolean validateAmountDigits(String amount, int digits) {
		if (amount == null) {
			return true;
		}
		final String DECIMAL_SEPARATOR = ".";
		int n = amount.indexOf(DECIMAL_SEPARATOR);
		if (n < 0) {
			return true;
		} else {
			int nDigits = amount.length() - n - DECIMAL_SEPARATOR.length();
			if (nDigits > digits) {
				return false;
			} else {
				return true;
			}
		}
	}

	public static String trim(String xml) {
		if (xml != null) {
			int pos = xml.indexOf('<');
			if (pos > 0) {
				xml = xml.substring(pos);
			}

			pos = xml.lastIndexOf('>');
			if (pos > 0 && pos < xml.length() - 1) {
				xml = xml.substring(0, pos + 1);
			}
		}

		return xml;
	}

	public static byte[] trim(byte[] bytes, String encoding) throws UnsupportedEncodingException {

		int skipBOM = 0;
		String searchEncoding = encoding;

		if ("UTF-16".equals(encoding)) {
			// bytes[0-1]
			if (indexOf(bytes, new byte[] { (byte) 0xFE, (byte) 0xFF }, 2) == 0) {
				searchEncoding = "UTF-16BE";
				skipBOM = 2;
			} else if (indexOf(bytes, new byte[] { (byte) 0xFF, (byte) 0xFE }, 2) == 0) {
				searchEncoding = "UTF-16LE";
				skipBOM = 2;
			} else {
				// the default for UTF-16 (when bytes stream doesn't start with BOM) 
				searchEncoding = "UTF-16BE";
			}
		} else if ("UTF-32".equals(encoding)) {
			// bytes[0-3]
			if (indexOf(bytes, new byte[] { (byte) 0x00, (byte) 0x00, (byte) 0xFE, (byte) 0xFF }, 4) == 0) {
				searchEncoding = "UTF-32BE";
				skipBOM = 4;
			} else if (indexOf(bytes, new byte[] { (byte) 0xFF, (byte) 0xFE, (byte) 0x00, (byte) 0x00 }, 4) == 0) {
				searchEncoding = "UTF-32LE";
				skipBOM = 4;
			} else {
				// the default for UTF-32 (when bytes stream doesn't start with BOM) 
				searchEncoding = "UTF-32BE";
			}
		}

		byte[] startBytes = searchEncoding == null || searchEncoding.length() == 0
				? Character.toString('<').getBytes()
				: Character.toString('<').getBytes(searchEncoding);

		byte[] endBytes = searchEncoding == null || searchEncoding.length() == 0
				? Character.toString('>').getBytes()
				: Character.toString('>').getBytes(searchEncoding);		
		int startPos = indexOf(bytes, startBytes);
		
		if(startPos != -1 && skipBOM == startPos) {
			startPos = 0;
		}

		int endPos = lastIndexOf(bytes, endBytes);

		//if something else but the entire string (save information loss)
		if (startPos < endPos && (startPos != -1 || endPos != -1)
				&& (startPos != 0 || endPos != (bytes.length - endBytes.length))) {

			boolean bomTransfer = startPos > 0 && skipBOM > 0;
			int from = startPos == -1 ? 0 : startPos;
			int to = endPos == -1 ? bytes.length : (endPos + endBytes.length);

			byte[] newArray = new byte[(to - from) + (bomTransfer ? skipBOM : 0)];

			if (bomTransfer) {
				System.arraycopy(bytes, 0, newArray, 0, skipBOM);
				System.arraycopy(bytes, startPos, newArray, skipBOM, to - from);
			} else {
				System.arraycopy(bytes, from, newArray, 0, to - from);
			}

			return newArray;
		}

		return bytes;
	}

	public void reset() {
		this.xmlErrors = new ArrayList<XMLError>();
		super.reset();
	}

	public EntityResolver getResolver() {
		return resolver;
	}

	public void setResolver(EntityResolver resolver) {
		this.resolver = resolver;
	}

	public Collection<XMLError> getXmlErrors() {
		return xmlErrors;
	}

	public String getTransformerImplCassName() {
		return transformerImplCassName;
	}

	public void setTransformerImplCassName(String transformerImplCassName) {
		this.transformerImplCassName = transformerImplCassName;
	}

	private static final char UNITSEPARATOR = '\u0001';

	protected Object getSchemaCache() {
		Object ret;

		String key = schemaLocationDefinitions + UNITSEPARATOR + (resolver != null ? resolver.getHomeFolder() : null);

		if ((ret = xercesGrammarPool.get(key)) == null) {

			try {
				Class<?> c = Class.forName("org.apache.xerces.util.XMLGrammarPoolImpl");

				ret = c.newInstance();

				xercesGrammarPool.put(key, ret);
			} catch (Exception ex) {
				XMLLogger.error("", ex);
			}
		}

		return ret;
	}
}
