/*
 * Command-line smoke test that reads key=value arguments and opens an engine connection for the
 * given channel and key alias, taking the alias from the security config when none is given. It
 * signs a small XML document, fetches positions as a connectivity check, sends the signed message
 * and validates the signature on the parsed reply, closing the connection once the try block ends.
 */
package com.ixlevik.pe.client;

import com.ixlevik.core.security.SecurityConfig;
import com.ixlevik.pe.engine.ValidationException;
import com.ixlevik.xml.GenericBlockDOM;
import com.ixlevik.xml.ParserXML;

import java.io.IOException;
import java.security.SignatureException;
import java.util.Map;
import java.util.TreeMap;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class TestConnetion {
	
	private static Log logger = LogFactory.getLog(TestConnetion.class);
	
	public static void main(String[] args) {
		SecurityConfig config = SecurityConfig.getInstance();
		Map<String, String> params = new TreeMap<String, String>();
		for (String s : args) {
			// Each argument needs an '='; without one, split[1] throws
			// ArrayIndexOutOfBoundsException, and text after a second '=' is dropped, so a=b=c
			// maps a to b.
			String[] split = s.split("=");
			params.put(split[0], split[1]);
		}
		
		if (params.get("keyAlias") == null) {
			params.put("keyAlias", config.getProperty("keyAlias"));
		}
			logger.info("Connecting to PAPSS using channel: " 
					+ params.get("channel")  
					+ " and keyAlias: " 
					+ params.get("keyAlias")
					+ " ... ");
		EngineConnection connection = ConnectionFactory.getEngineConnection(
				params.get("channel"), 
				params.get("keyAlias"));
		try {
			XMLSignatureUtils utils = new XMLSignatureUtils();
			logger.info("Preparing test message:");
			String textXML = "<test>This is a test<Sgntr></Sgntr></test>";
			logger.info("Signing test message:");
			String message = utils.generateSignature(textXML);
			// The positions result is ignored; the call only proves the connection answers before
			// the test send.
			connection.getPositions();
			logger.info("PAPSS connection succesfull");
			String response = connection.sendTestMessage(message);
			ParserXML p = parseWithCoreParser(response);
			// The root block is cast to GenericBlockDOM to reach the DOM document whose signature
			// is checked.
			utils.validateSignature(((GenericBlockDOM) p.getRootBlock()).getDocument());
			logger.info("Succesfull validate signature from server");
		} catch (IOException e) {
			logger.error("Failed to connect to PAPSS");
			e.printStackTrace();
		} catch (SignatureException e) {
			logger.error("Failed to sign text message");
			e.printStackTrace();
		} catch (SignatureValidationException e) {
			logger.error("Failed to verify response signature");
			e.printStackTrace();
		} finally {
			connection.closeConnection();
		}
	}
	
	private static ParserXML parseWithCoreParser(String content) {
		ParserXML parser = new ParserXML();
		// Schema validation is turned off before parsing, and a failed parse raises
		// ValidationException carrying the parser's messages and errors.
		parser.setUseSchemaValidation(false);
		if (!parser.parse(content)) {
			throw new ValidationException("XML Parser Erorr: " + parser.getErrorMessages(), parser.getErrors());
		}
		return parser;
	}

}
