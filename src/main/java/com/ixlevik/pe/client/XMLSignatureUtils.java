/*
 * Signs an outgoing XML message and checks the signature of a received one, using keys from the
 * SecurityConfig singleton. generateSignature loads the DS private key and certificate under the
 * system key alias and maps the configured algorithm names to XML signature URIs. It then writes
 * an enveloped signature over the whole document into the Sgntr element and serializes the result.
 * validateSignature verifies the first XML-DSig Signature of a parsed document with
 * TrustedCertificateSelector, which gives a key only for a certificate held in the DS truststore.
 */
package com.ixlevik.pe.client;

import com.ixlevik.core.security.SecurityConfig;

import java.io.StringReader;
import java.io.StringWriter;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.PrivateKey;
import java.security.SignatureException;
import java.security.cert.X509Certificate;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.xml.crypto.AlgorithmMethod;
import javax.xml.crypto.KeySelector;
import javax.xml.crypto.KeySelectorException;
import javax.xml.crypto.KeySelectorResult;
import javax.xml.crypto.MarshalException;
import javax.xml.crypto.XMLCryptoContext;
import javax.xml.crypto.dsig.CanonicalizationMethod;
import javax.xml.crypto.dsig.DigestMethod;
import javax.xml.crypto.dsig.Reference;
import javax.xml.crypto.dsig.SignatureMethod;
import javax.xml.crypto.dsig.SignedInfo;
import javax.xml.crypto.dsig.Transform;
import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.XMLSignatureException;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMSignContext;
import javax.xml.crypto.dsig.dom.DOMValidateContext;
import javax.xml.crypto.dsig.keyinfo.KeyInfo;
import javax.xml.crypto.dsig.keyinfo.KeyInfoFactory;
import javax.xml.crypto.dsig.keyinfo.X509Data;
import javax.xml.crypto.dsig.spec.C14NMethodParameterSpec;
import javax.xml.crypto.dsig.spec.TransformParameterSpec;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * Signs XML messages with the DS key of the {@link SecurityConfig} and
 * validates signed messages against its DS truststore
 */
public class XMLSignatureUtils {
	private static Log logger = LogFactory.getLog(XMLSignatureUtils.class);

	private static final String SIGNATURE_ELEMENT = "Sgntr";

	// Settings names (upper case, without '-') to XML signature URIs
	private static final Map<String, String> SIGNATURE_METHODS = Map.of("SHA1WITHRSA", SignatureMethod.RSA_SHA1, "SHA256WITHRSA",
			SignatureMethod.RSA_SHA256, "SHA384WITHRSA", SignatureMethod.RSA_SHA384, "SHA512WITHRSA", SignatureMethod.RSA_SHA512);
	/**
	 * Keys are in the same form as SIGNATURE_METHODS, so a hash setting of SHA-256 becomes SHA256
	 * and maps to DigestMethod.SHA256. A name missing from either map yields null and stops
	 * signing.
	 */
	private static final Map<String, String> DIGEST_METHODS = Map.of("SHA1", DigestMethod.SHA1, "SHA256", DigestMethod.SHA256, "SHA384",
			DigestMethod.SHA384, "SHA512", DigestMethod.SHA512);

	private final XMLSignatureFactory factory = XMLSignatureFactory.getInstance("DOM");

	/**
	 * Signs the message with an enveloped signature placed in its empty Sgntr
	 * element
	 * 
	 * @param xml - the message
	 * @return the signed message
	 * @throws SignatureException when the message cannot be signed
	 */
	public String generateSignature(String xml) throws SignatureException {
		try {
			SecurityConfig config = SecurityConfig.getInstance();
			KeyStore keystore = config.getDSKeystore();
			String alias = config.getSystemKeyAlias();
			PrivateKey key = (PrivateKey) keystore.getKey(alias, config.getDSKeystorePassword());
			X509Certificate certificate = (X509Certificate) keystore.getCertificate(alias);
			// The setting is normalized before the lookup: sha256withRSA becomes SHA256WITHRSA and
			// maps to RSA_SHA256.
			String signatureMethod = SIGNATURE_METHODS.get(config.getSigningAlgorithm().toUpperCase().replace("-", ""));
			String digestMethod = DIGEST_METHODS.get(config.getHashAlgorithm().toUpperCase().replace("-", ""));
			// This SignatureException is rethrown unchanged by the first catch, so it is neither
			// logged nor wrapped.
			if (key == null || certificate == null || signatureMethod == null || digestMethod == null)
				throw new SignatureException("No DS key " + alias + " or unsupported algorithm " + config.getSigningAlgorithm() + "/"
						+ config.getHashAlgorithm());

			DocumentBuilderFactory dbf = DocumentBuilderFactory.newDefaultInstance();
			dbf.setNamespaceAware(true);
			Document document = dbf.newDocumentBuilder().parse(new InputSource(new StringReader(xml)));
			// Takes the first element in document order whose local name is Sgntr, whatever its
			// namespace; item(0) gives null when there is none.
			Node parent = document.getElementsByTagNameNS("*", SIGNATURE_ELEMENT).item(0);
			if (parent == null)
				throw new SignatureException("No " + SIGNATURE_ELEMENT + " element in the message");

			// The enveloped transform leaves the signature element out of the digest, so inserting
			// the signature does not break its own reference. Exclusive canonicalization then
			// fixes the exact form that is hashed.
			List<Transform> transforms = List.of(factory.newTransform(Transform.ENVELOPED, (TransformParameterSpec) null),
					factory.newTransform(CanonicalizationMethod.EXCLUSIVE, (TransformParameterSpec) null));
			// An empty URI refers to the whole document that holds the signature, so all content
			// outside the signature is covered.
			Reference reference = factory.newReference("", factory.newDigestMethod(digestMethod, null), transforms, null, null);
			SignedInfo signedInfo = factory.newSignedInfo(
					factory.newCanonicalizationMethod(CanonicalizationMethod.EXCLUSIVE, (C14NMethodParameterSpec) null),
					factory.newSignatureMethod(signatureMethod, null), Collections.singletonList(reference));
			KeyInfoFactory kif = factory.getKeyInfoFactory();
			// The signer certificate is carried in X509Data so that a validator such as
			// TrustedCertificateSelector can look it up in its truststore.
			KeyInfo keyInfo = kif.newKeyInfo(Collections.singletonList(kif.newX509Data(Collections.singletonList(certificate))));
			// Builds the Signature element, appends it as the last child of Sgntr and computes the
			// digest and signature value in the DOM.
			factory.newXMLSignature(signedInfo, keyInfo).sign(new DOMSignContext(key, parent));

			Transformer transformer = TransformerFactory.newDefaultInstance().newTransformer();
			// The whole document is written back with the signature inside it, and the output
			// starts at the root element.
			transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
			StringWriter out = new StringWriter();
			transformer.transform(new DOMSource(document), new StreamResult(out));
			return out.toString();
		} catch (SignatureException e) {
			throw e;
		} catch (Exception e) {
			// Parse, keystore, transform and crypto failures are logged here and wrapped, so
			// callers see a SignatureException.
			logger.error("Failed to sign message", e);
			throw new SignatureException("Failed to sign message", e);
		}
	}

	/**
	 * Validates the XML signature of a document; its certificate must be in
	 * the DS truststore
	 * 
	 * @param document - the signed document
	 * @throws SignatureValidationException when there is no signature, it does
	 *             not verify or its signer is not trusted
	 */
	public void validateSignature(Document document) throws SignatureValidationException {
		// Matches Signature by the XML-DSig namespace and local name; only the first match is
		// validated.
		NodeList signatures = document.getElementsByTagNameNS(XMLSignature.XMLNS, "Signature");
		if (signatures.getLength() == 0)
			throw new SignatureValidationException("No XML signature in the document");
		KeyStore truststore = SecurityConfig.getInstance().getDSTruststore();
		if (truststore == null)
			throw new SignatureValidationException("No DS truststore");
		try {
			DOMValidateContext context = new DOMValidateContext(new TrustedCertificateSelector(truststore), signatures.item(0));
			// validate returns false when the signature value or the reference digest does not
			// match, for example after the signed content was altered.
			if (!factory.unmarshalXMLSignature(context).validate(context))
				throw new SignatureValidationException("XML signature does not verify");
		} catch (MarshalException | XMLSignatureException e) {
			// A malformed Signature (MarshalException) ends here, and so does a selector failure
			// such as an untrusted signer, which validate wraps in XMLSignatureException; the
			// cause is kept.
			throw new SignatureValidationException("XML signature cannot be validated: " + e.getMessage(), e);
		}
	}

	/**
	 * Selects the public key of the first certificate of the KeyInfo that is
	 * in the truststore
	 */
	private static class TrustedCertificateSelector extends KeySelector {
		private final KeyStore truststore;

		TrustedCertificateSelector(KeyStore truststore) {
			this.truststore = truststore;
		}

		/**
		 * Ignores the purpose, algorithm and context. It walks every X509Data in the KeyInfo and
		 * returns the public key of the first certificate for which the truststore reports an
		 * alias.
		 */
		@Override
		public KeySelectorResult select(KeyInfo keyInfo, Purpose purpose, AlgorithmMethod method, XMLCryptoContext context)
				throws KeySelectorException {
			if (keyInfo != null) {
				for (Object data : keyInfo.getContent()) {
					if (!(data instanceof X509Data))
						continue;
					for (Object content : ((X509Data) data).getContent()) {
						try {
							// getCertificateAlias gives null for a certificate that is not stored,
							// so the loop moves on; content that is not a certificate is skipped.
							if (content instanceof X509Certificate && truststore.getCertificateAlias((X509Certificate) content) != null)
								return () -> ((X509Certificate) content).getPublicKey();
						} catch (KeyStoreException e) {
							throw new KeySelectorException(e);
						}
					}
				}
			}
			// Reached for a null KeyInfo, for one without X509Data, or for one whose certificates
			// are all unknown to the truststore.
			throw new KeySelectorException("No certificate of the signature is in the DS truststore");
		}
	}
}
