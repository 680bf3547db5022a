package com.ixlevik.pe.client;

import static com.ixlevik.core.security.SecurityConfigs.load;
import static com.ixlevik.core.security.SecurityConfigs.use;
import static com.ixlevik.core.security.SecurityConfigs.write;
import static org.junit.jupiter.api.Assertions.*;

import com.ixlevik.core.security.SecurityConfig;
import com.ixlevik.xml.GenericBlockDOM;
import com.ixlevik.xml.ParserXML;

import java.nio.file.Path;
import java.security.SignatureException;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.Document;

class XMLSignatureUtilsTest {
	private static final String MESSAGE = "<test>This is a test<Sgntr></Sgntr></test>";

	@TempDir
	Path dir;

	/**
	 * The SecurityConfig in force before the test; validateAtEngine and the write/load tests
	 * replace it.
	 */
	private SecurityConfig client;
	private final XMLSignatureUtils utils = new XMLSignatureUtils();

	@BeforeEach
	void keepClientSettings() {
		client = SecurityConfig.getInstance();
	}

	@AfterEach
	void restoreClientSettings() throws Exception {
		use(client);
	}

	private static Document parse(String xml) {
		ParserXML parser = new ParserXML();
		// The test messages have no schema, so only well-formedness is checked; a parse failure
		// shows the parser's messages.
		parser.setUseSchemaValidation(false);
		assertTrue(parser.parse(xml), parser.getErrorMessages());
		return ((GenericBlockDOM) parser.getRootBlock()).getDocument();
	}

	/** Validates as the engine stand-in does: its DS truststore holds banka's DS certificate. */
	private void validateAtEngine(String signed) throws Exception {
		// The engine config stays installed after this call; restoreClientSettings is what brings
		// back the client's.
		use(load(Path.of("stubs/config")));
		utils.validateSignature(parse(signed));
	}

	@Test
	void signedMessageValidatesAndChangedOneIsRefused() throws Exception {
		String signed = utils.generateSignature(MESSAGE);
		// The signature is written inside the Sgntr element, using the XML-DSig namespace as the
		// default namespace.
		assertTrue(signed.contains("<Sgntr><Signature xmlns=\"http://www.w3.org/2000/09/xmldsig#\">"), signed);
		validateAtEngine(signed);
		// Changing "a test" to "a fake" alters the signed content after signing, so validation
		// must fail with SignatureValidationException.
		assertThrows(SignatureValidationException.class, () -> validateAtEngine(signed.replace("a test", "a fake")));
	}

	@Test
	void signerWhoseCertificateIsNotTrustedIsRefused() throws Exception {
		// A config whose signing key comes from rogue-ds.p12; the engine truststore does not hold
		// its certificate, so the signature is well formed but refused.
		write(dir, "keystore.type=PKCS12", "keyPass=changeit", "keyAlias=banka", "signingAlgorithm=SHA256withRSA",
				"DSkeyFile=src/test/resources/keys/rogue-ds.p12");
		use(load(dir));
		String signed = utils.generateSignature(MESSAGE);
		assertThrows(SignatureValidationException.class, () -> validateAtEngine(signed));
	}

	@Test
	void signingFailuresAreSignatureExceptions() throws Exception {
		// A message with no Sgntr element, and one that is not well formed, both fail as
		// SignatureException rather than as some other exception.
		assertThrows(SignatureException.class, () -> utils.generateSignature("<test>no signature element</test>"));
		assertThrows(SignatureException.class, () -> utils.generateSignature("<test><Sgntr>"));
		// The alias "nobody" names no key in the keystore, so signing fails as well.
		write(dir, "keystore.type=PKCS12", "keyPass=changeit", "keyAlias=nobody", "DSkeyFile=keys/ds-keystore.p12");
		use(load(dir));
		assertThrows(SignatureException.class, () -> utils.generateSignature(MESSAGE));
	}

	@Test
	void documentWithoutSignatureIsRefused() {
		// MESSAGE still has an empty Sgntr with no Signature inside, and validation refuses it.
		assertThrows(SignatureValidationException.class, () -> utils.validateSignature(parse(MESSAGE)));
	}
}
