/*
 * Process-wide singleton that loads security settings during class initialization and hands out
 * providers, passwords, aliases, algorithm names and keystores. The constructor registers Bouncy
 * Castle if it is absent and reads security.properties, from the config directory first and then
 * the classpath. Entries prefixed "encrypt." go through Encryptor, the file is written back if any
 * of them changed, and the result is kept as a map of decrypted, trimmed values with the prefix
 * removed. Many getters fall back through chains of other keys and store the default in that map.
 * Keystores load lazily under the instance lock and stay cached until clearKeystores or
 * replaceDSKeystore; a failed load returns null.
 */
package com.ixlevik.core.security;

import com.ixlevik.core.ResourceUtils;
import com.ixlevik.core.SystemConfigurationException;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.Provider;
import java.security.Security;
import java.util.Iterator;
import java.util.Properties;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.bouncycastle.jce.provider.BouncyCastleProvider;

/**
 * Provides Security configuration for an application
 * 
 */
public final class SecurityConfig {
	private static final Log log = LogFactory.getLog(SecurityConfig.class);

	private static final String BC_PROVIDER = "BC";

	private static final String ENCRYPT = "encrypt.";
	private static final String DS_KEYFILE = "DSkeyFile";
	private static final String DS_TRUSTFILE = "DSTruststore";
	private static final String DS_KEYPASS = "dsKeyPass";
	private static final String DS_TRUSTPASS = "dsTrustPass";

	private static final String CONFIG_FILE_NAME = "security.properties";

	private KeyStore dsKeystore;
	private KeyStore dsTruststore;
	private KeyStore sslKeystore;
	private KeyStore sslTruststore;
	private KeyStore hmacKeystore;

	private Provider provider;
	private Provider verifierProvider;
	private Boolean sslClientAuth;

	/**
	 * Eager creation runs the constructor during class initialization, so a missing or unreadable
	 * security.properties makes initialization of this class fail.
	 */
	private static SecurityConfig instance = new SecurityConfig();
	private Properties config = null;
	private Properties systemProperties = null;

	private SecurityConfig() {

		// Security.addProvider affects the whole JVM and appends the provider at the lowest
		// preference; the returned position is logged.
		if (Security.getProvider(BC_PROVIDER) == null) {
			int position = Security.addProvider(new BouncyCastleProvider());
			log.info("Added provider Bouncy Castle dynamically since it is not present in java.security file! Position: " + position);
		}

		// config must be filled before getProviderName and getProperty run below, because both
		// read it.
		config = readConfig();
		systemProperties = readSystemProperties();

		// obtain the provider

		provider = Security.getProvider(getProviderName());

		// Example: with no verifierProvider key, verifierProvider is the same object as provider;
		// naming a provider that is not registered makes Security.getProvider return null.
		String verifierProviderProperty = getProperty("verifierProvider");

		if (verifierProviderProperty == null) {
			log.info("No value specified for verifier security provider (verifierProvider)," + "Defaulting to: " + getProvider());
			verifierProvider = getProvider();
		} else {
			verifierProvider = Security.getProvider(verifierProviderProperty);
		}

		// Boolean.valueOf(null) is false, so a missing key turns client authentication off; only
		// "true", in any letter case, turns it on.
		sslClientAuth = Boolean.valueOf(getProperty("SSLClientAuth"));

	}

	public static SecurityConfig getInstance() {
		return instance;
	}

	/**
	 * Obtain a generic property, trimmed
	 */
	public String getProperty(String key) {
		// Reads the processed map, so keys have no "encrypt." prefix and values are already
		// decrypted; a value made only of whitespace comes back as "" and not null.
		String result = config.getProperty(key);
		result = result == null ? null : result.trim();
		if (result == null)
			log.info("No value specified for: " + key);
		return result;
	}

	public Boolean isSslClientAuth() {
		return sslClientAuth;
	}

	/**
	 * Obtains the provider name
	 */
	private String getProviderName() {
		String result = getProperty("provider");
		if (result == null) {
			log.info("No value specified for general security provider (provider). " + "Defaulting to: " + BC_PROVIDER);
			result = BC_PROVIDER;
			// Storing the default means later lookups of "provider" find "BC" directly.
			config.put("provider", result);
		}
		return result;
	}

	public Provider getProvider() {
		return provider;
	}

	public Provider getVerifierProvider() {
		return verifierProvider;
	}

	/**
	 * keyPass has no default; when it is missing this returns null, which ends each password
	 * fallback chain below.
	 */
	private char[] getKeystorePassword() {
		String decryptPass = getProperty("keyPass");
		if (decryptPass != null)
			return decryptPass.toCharArray();
		return null;
	}

	/**
	 * Obtains the password for the DS keystore
	 */
	public char[] getDSKeystorePassword() {
		// Fallback chain: dsKeyPass, then keyPass.
		String decryptPass = getProperty(DS_KEYPASS);
		if (decryptPass != null)
			return decryptPass.toCharArray();
		log.info("No value specified for key pass (dsKeyPass). " + "Defaulting to (keyPass)");
		char[] ret = getKeystorePassword();
		if (ret != null)
			config.put(DS_KEYPASS, ret);
		return ret;
	}

	/**
	 * Obtains the password for the DS truststore
	 */
	public char[] getDSTruststorePassword() {
		// Fallback chain: dsTrustPass, then dsKeyPass, then keyPass.
		String decryptPass = getProperty(DS_TRUSTPASS);
		if (decryptPass != null)
			return decryptPass.toCharArray();
		log.info("No value specified for key pass (dsTrustPass). " + "Defaulting to (dsKeyPass)");
		char[] ret = getDSKeystorePassword();
		if (ret != null)
			config.put(DS_TRUSTPASS, ret);
		return ret;
	}

	/**
	 * Obtains the password for the SSL keystore
	 */
	public char[] getSSLKeystorePassword() {
		// Fallback chain: sslKeyPass, then keyPass.
		String decryptPass = getProperty("sslKeyPass");
		if (decryptPass != null)
			return decryptPass.toCharArray();
		log.info("No value specified for key pass (sslKeyPass). " + "Defaulting to (keyPass)");
		char[] ret = getKeystorePassword();
		if (ret != null)
			config.put("sslKeyPass", ret);
		return ret;
	}

	/**
	 * @return the password for the SSL truststore
	 */
	public char[] getSSLTruststorePassword() {
		// Fallback chain: sslTrustPass, then sslKeyPass, then keyPass.
		String decryptPass = getProperty("sslTrustPass");
		if (decryptPass != null)
			return decryptPass.toCharArray();
		log.info("No value specified for key pass (sslTrustPass). " + "Defaulting to (sslKeyPass)");
		char[] ret = getSSLKeystorePassword();
		if (ret != null)
			config.put("sslTrustPass", ret);
		return ret;
	}

	/**
	 * @return Obtains the certificate alias
	 */
	public String getSystemCertificateAlias() {
		return getProperty("certificateAlias");
	}

	/**
	 * @return Obtains the key alias
	 */
	public String getSystemKeyAlias() {
		String result = getProperty("keyAlias");
		if (result == null) {
			log.info("No value specified for key alias (keyAlias). " + "Defaulting to: " + getSystemCertificateAlias());
			result = getSystemCertificateAlias();
			// Properties is a Hashtable and rejects null values, so the fallback is stored only
			// when certificateAlias exists.
			if (result != null)
				config.put("keyAlias", result);
		}
		return result;
	}

	/**
	 * @return CRL file name
	 */
	public String getCRLFileName() {
		return getProperty("crlKeyFile");
	}

	/**
	 * Only "true", in any letter case, disables revocation; a missing key or any other text gives
	 * false.
	 */
	public boolean isRevocationDisabled() {
		String revocationDisabled = getProperty("revocationDisabled");
		return Boolean.valueOf(revocationDisabled);
	}

	public boolean isOTPDisabled() {
		String otpDisabled = getProperty("otpDisabled");
		return Boolean.valueOf(otpDisabled);
	}

	/**
	 * @return Obtains the DS keystore path
	 */
	private String getDSKeystorePath() {
		return getProperty(DS_KEYFILE);
	}

	/**
	 * @return Obtains the SSL keystore path
	 */
	private String getSSLKeystorePath() {
		return getProperty("SSLkeyFile");
	}

	/**
	 * @return Obtains the DS keystore
	 */
	public synchronized KeyStore getDSKeystore() {

		// A failed load leaves the field null, so the next call tries again.
		if (dsKeystore == null) {
			dsKeystore = loadKeystore(getDSKeystorePath(), getDSKeystorePassword(), getKeystoreType());
		}

		return dsKeystore;
	}

	/**
	 * Makes sure there is a separate truststore and that its password has been
	 * specified
	 */
	public void validateDistinctDSTruststore() {
		// Reads the raw keys with no fallback, unlike getDSTruststore. Example: DSkeyFile=a.jks
		// with DSTruststore=a.jks or unset throws; a different truststore path still needs
		// dsTrustPass itself, not an inherited password.
		String keystorePath = getProperty(DS_KEYFILE);
		String trustKeystorePath = getProperty(DS_TRUSTFILE);
		if (trustKeystorePath == null || trustKeystorePath.equals(keystorePath)) {
			throw new SystemConfigurationException("Truststore path was the same as the keystore path " + keystorePath);
		} else {
			String trustStorePassword = getProperty(DS_TRUSTPASS);
			if (trustStorePassword == null) {
				throw new SystemConfigurationException("Truststore password must be set!");
			}
		}
	}

	/**
	 * Replaces the existing keystore with the submitted one
	 * 
	 * @param keystore
	 *            the new keystore
	 * @param password
	 *            the keystore password
	 * @param writeToDisk
	 *            whether to persist changes to disk
	 */
	public void replaceDSKeystore(KeyStore keystore, String password, boolean writeToDisk) {
		// The in-memory password and cached keystore change first and stay changed even if the
		// disk write below fails.
		config.setProperty(DS_KEYPASS, password);
		this.dsKeystore = keystore;
		if (writeToDisk) {
			// finally write the keystore to disk
			String keystorePath = getProperty(DS_KEYFILE);
			try (FileOutputStream fos = new FileOutputStream(keystorePath)) {
				keystore.store(fos, password.toCharArray());
				fos.flush();
			} catch (GeneralSecurityException | IOException e) {
				log.error("Error writing file keystore " + keystorePath, e);
				throw new SystemConfigurationException("Error writing file keystore " + keystorePath, e);
			}

			Properties properties = new Properties();
			String path = CONFIG_FILE_NAME;

			// Rereads the file as it is on disk instead of the decrypted map, so other entries
			// keep their stored form; the new password goes under "encrypt.dsKeyPass" and
			// prepareEnc rewrites the file if the value changes.
			try (InputStream is = ResourceUtils.getFromConfigPathAsStream(path)) {
				properties.load(new InputStreamReader(is, StandardCharsets.UTF_8));
				// and rewrite the password
				properties.remove(DS_KEYPASS);
				properties.put(ENCRYPT + DS_KEYPASS, password);
				prepareEnc(properties, path);
			} catch (Exception e) {
				log.error("Unable to write security configuration file. ", e);
				throw new SystemConfigurationException("Unable to write security configuration file. ", e);
			}
		}

	}

	/**
	 * @return Obtains the DS truststore
	 */
	public synchronized KeyStore getDSTruststore() {

		// Only the path falls back to the DS keystore path; the password and type follow their own
		// truststore chains.
		if (dsTruststore == null) {
			String storeName = getProperty(DS_TRUSTFILE);
			if (storeName == null) {
				log.info("No value specified for DSTruststore. " + "Defaulting to: " + getDSKeystorePath());
				storeName = getDSKeystorePath();
			}

			dsTruststore = loadKeystore(storeName, getDSTruststorePassword(), getTruststoreKeystoreType());
		}
		return dsTruststore;
	}

	/**
	 * @return Obtains the SSL keystore
	 */
	public synchronized KeyStore getSSLKeystore() {

		if (sslKeystore == null) {
			sslKeystore = loadKeystore(getSSLKeystorePath(), getSSLKeystorePassword(), getKeystoreType());
		}

		return sslKeystore;
	}

	/**
	 * @return Obtains the SSL truststore
	 */
	public synchronized KeyStore getSSLTruststore() {

		if (sslTruststore == null) {
			String storeName = getProperty("SSLTruststore");
			if (storeName == null) {
				log.info("No value specified for SSLTruststore. " + "Defaulting to: " + getSSLKeystorePath());
				storeName = getSSLKeystorePath();
			}
			sslTruststore = loadKeystore(storeName, getSSLTruststorePassword(), getTruststoreKeystoreType());
		}
		return sslTruststore;
	}

	/**
	 * @return the HMAC keystore
	 */
	public synchronized KeyStore getHmacKeystore() {

		if (hmacKeystore == null) {
			// The type is fixed to JCEKS; if hmacKeyStore is unset, loadKeystore builds an empty
			// store from the configured provider instead of reading a file.
			hmacKeystore = loadKeystore(getProperty("hmacKeyStore"), getHmacKeystorePassword(), "JCEKS");
		}
		return hmacKeystore;
	}

	/**
	 * @return the password for the HMAC keystore
	 */
	public char[] getHmacKeystorePassword() {
		String decryptPass = getProperty("hmacKeyStorePass");
		if (decryptPass != null)
			return decryptPass.toCharArray();
		return null;
	}

	/**
	 * @return keystore type - JKS, JCEKS, PKCS12, etc.
	 */
	public String getKeystoreType() {
		// The JKS default is stored, so getTruststoreKeystoreType inherits it too.
		String result = getProperty("keystore.type");
		if (result == null) {
			log.info("No value specified for keystore type (keystore.type). " + "Defaulting to: JKS");
			result = "JKS";
			config.put("keystore.type", result);
		}
		return result;
	}

	/**
	 * @return keystore type for truststore - JKS, JCEKS, PKCS12, Keychain,
	 *         etc.
	 */
	private String getTruststoreKeystoreType() {
		// Fallback chain: truststore.type, then keystore.type, then JKS.
		String result = getProperty("truststore.type");
		if (result == null) {
			log.info("No value specified for truststore type (truststore.type).");
			result = getKeystoreType();
			config.put("truststore.type", result);
		}
		return result;
	}

	/**
	 * @return signing algorithm name - SHA1withRSA, etc.
	 */
	public String getSigningAlgorithm() {
		String result = getProperty("signingAlgorithm");
		if (result == null) {
			log.info("No value specified for signing algorithm (signingAlgorithm). " + "Defaulting to: SHA1withRSA");
			result = "SHA1withRSA";
			config.put("signingAlgorithm", result);
		}
		return result;
	}

	/**
	 * @return hash algorithm name - SHA1, SHA-256, etc.
	 */
	public String getHashAlgorithm() {
		String result = getProperty("hashAlgorithm");
		if (result == null) {
			// The stored default is the standard algorithm name "SHA-256".
			log.info("No value specified for hash algorithm (hashAlgorithm). " + "Defaulting to: SHA256");
			result = "SHA-256";
			config.put("hashAlgorithm", result);
		}
		return result;
	}

	public String getDeploymentSite() {

		// The config file takes precedence over the JVM system property of the same name.
		String site = getProperty("com.ixlevik.deployment.site");
		if (site == null)
			site = System.getProperty("com.ixlevik.deployment.site");

		return site;
	}

	/**
	 * Example: title "App", site "east", version "2", build "17" give "App east 2 - 17"; a missing
	 * System.properties entry appears as the text "null".
	 */
	public String getSystemLongVersion() {
		StringBuilder version = new StringBuilder();
		version.append(getSystemVersion());
		version.append(" - ");
		version.append(systemProperties.getProperty("system.buildNumber"));
		return version.toString();
	}

	public String getSystemVersion() {
		StringBuilder version = new StringBuilder();
		version.append(getSystemShortVersion());
		version.append(" ");
		version.append(systemProperties.getProperty("system.version"));
		return version.toString();
	}

	public String getSystemShortVersion() {
		StringBuilder version = new StringBuilder();
		version.append(systemProperties.getProperty("system.title"));

		String s = getDeploymentSite();
		if (s != null) {
			version.append(" ");
			version.append(getDeploymentSite());
		}

		return version.toString();
	}

	/**
	 * Loads the encryption key
	 */
	public byte[] getEncKey() {
		// One password, read from the file named by encKeyFile, opens both the JCEKS store and the
		// key under encKeyAlias; a missing alias or a wrong password is logged and gives null.
		String encKeyFile = getProperty("encKeyFile");
		String encKeyStore = getProperty("encKeyStore");
		String alias = getProperty("encKeyAlias");
		char[] password = getEncPassword(encKeyFile);

		KeyStore keyStore = loadKeystore(encKeyStore, password, "JCEKS");
		byte[] key = null;
		if (keyStore != null) {
			try {
				key = keyStore.getKey(alias, password).getEncoded();
			} catch (Exception e) {
				log.error("Failed to obtain key for encryption", e);
			}
		}
		return key;
	}

	/**
	 * Gets the password, persists an encoded password in its place
	 */
	private char[] getEncPassword(String path) {
		char[] result = null;
		try {
			// readFile throws for a missing file; that IOException and the one for a null result
			// are logged, and null is returned.
			byte[] pass = readFile(path);
			if (pass == null)
				throw new IOException("No password in file");
			String s = new String(pass);
			XorUtils xorUtils = new XorUtils();
			// An already encoded file is decoded and returned. Plain text is returned as is, and
			// the file is overwritten with its encoded form so later calls take the first branch.
			// new String uses the platform default charset.
			if (xorUtils.isEncoded(s)) {
				return xorUtils.decrypt(s).toCharArray();
			}
			// or - encode the password and rewrite the file.
			String encoded = xorUtils.encrypt(s);
			writeFile(path, encoded.getBytes());

			return s.toCharArray();
		} catch (IOException e) {
			log.error("Failed to decode.", e);
		}
		return result;
	}

	/**
	 * Reads the contents of a file into a byte array
	 */
	private byte[] readFile(String filePath) throws IOException {
		return ResourceUtils.toByteArray((new File(filePath)).toURI());
	}

	/**
	 * Write the provided data as the file's contents
	 */
	private void writeFile(String filePath, byte[] data) throws IOException {
		try (OutputStream fos = new FileOutputStream(filePath)) {
			fos.write(data);
			fos.flush();
		}
	}

	/**
	 * A null path yields an empty in-memory keystore from the configured provider; a given path
	 * must exist and is loaded with no explicit provider. Every exception, including a missing
	 * file or a wrong password, is logged and turned into null.
	 */
	private synchronized KeyStore loadKeystore(String path, char[] password, String keystoreType) {
		KeyStore result = null;

		try {
			KeyStore.Builder builder = null;
			KeyStore.ProtectionParameter protection = new KeyStore.PasswordProtection(password);

			if (path == null) {
				builder = KeyStore.Builder.newInstance(keystoreType, getProvider(), protection);
			} else {
				log.info("Loading keystore from: " + path + ". " + "Type: " + keystoreType);
				if (!(new File(path)).exists()) {
					throw new FileNotFoundException("Keystore not found at " + path);
				}
				builder = KeyStore.Builder.newInstance(keystoreType, null, new File(path), protection);
			}
			result = builder.getKeyStore();
		} catch (Exception e) {
			result = null;
			log.error("Could not load the keystore from: " + path, e);
		}

		return result;
	}

	/**
	 * Reads the configuration file, encrypts the entries marked for
	 * encryption and returns the decrypted properties.
	 */
	private Properties readConfig() {
		Properties properties = new Properties();
		String path = CONFIG_FILE_NAME;
		try (InputStream is = ResourceUtils.getFromConfigPathAsStream(path)) {
			// A missing file gives a null stream, so load fails and the catch turns this into
			// SystemConfigurationException.
			properties.load(new InputStreamReader(is, StandardCharsets.UTF_8));

			// prepareEnc changes properties in place before prepareProperties builds the in-memory
			// map, so decryption sees the newly ciphered values.
			prepareEnc(properties, path);
			properties = prepareProperties(properties);
		} catch (Exception e) {
			log.error("Unable to read security configuration file. ", e);
			throw new SystemConfigurationException("Invalid system configuration");
		}
		return properties;
	}

	private Properties readSystemProperties() {
		Properties properties = new Properties();
		String path = "System.properties";
		// Read only from the classpath, with no config-directory lookup; any failure leaves the
		// Properties empty, and the version getters then print "null".
		try (InputStream is = ResourceUtils.getResourceAsStream(path)) {
			properties.load(is);
		} catch (Exception ioex) {
			log.warn("Cannot load System.properties", ioex);
		}
		return properties;
	}

	/**
	 * Ciphers all the entries in the properties object that start with the
	 * prefix encrypt. and rewrites the file if any value changed.
	 */
	private void prepareEnc(Properties properties, String path) {

		// setProperty on an existing key while iterating keySet only replaces a value, with no
		// structural change, so the iterator stays valid.
		Encryptor enc = new Encryptor(null);
		Set<Object> en = properties.keySet();
		boolean write = false;
		for (Iterator<Object> iter = en.iterator(); iter.hasNext();) {

			String name = (String) iter.next();
			if (name.startsWith(ENCRYPT)) {
				String oldValue = properties.getProperty(name);

				String newValue = enc.getEncryptedOnce(oldValue);

				// A rewrite happens only when getEncryptedOnce returns a different value, so
				// entries it leaves unchanged trigger no write.
				if (!oldValue.equals(newValue)) {
					properties.setProperty(name, newValue);
					write = true;
				}
			}
		}
		// persist the encrypted values
		if (write) {
			// Writes to the file-system location given by getFromConfigPath. Properties.store does
			// not keep the original comments or key order, and a failure here is only logged.
			try (OutputStream os = new FileOutputStream(new File(ResourceUtils.getFromConfigPath(path)))) {
				log.info("Writing security configuration file: " + path);
				properties.store(os, "");
			} catch (Exception e) {
				log.error("Unable to write security configuration file: " + path, e);
			}
		}
	}

	/**
	 * Decrypts the encrypted entries and trims all values.
	 */
	private Properties prepareProperties(Properties properties) {
		Properties props = new Properties();
		for (Iterator<Object> iter = properties.keySet().iterator(); iter.hasNext();) {

			String name = (String) iter.next();
			// Example: "encrypt.dsKeyPass=X" becomes key "dsKeyPass" holding decrypt(X); if a
			// plain "dsKeyPass" also exists, whichever is iterated later wins.
			if (name.startsWith(ENCRYPT)) {
				String toDecrypt = properties.getProperty(name);
				toDecrypt = toDecrypt == null ? null : toDecrypt.trim();
				String newKey = name.substring(ENCRYPT.length());
				String newVal = decrypt(toDecrypt);
				if (newVal != null)
					props.setProperty(newKey, newVal);
			} else {
				String val = properties.getProperty(name);
				if (val != null)
					props.setProperty(name, val.trim());
			}
		}
		return props;
	}

	/**
	 * @param toDecrypt
	 *            what to decrypt
	 * @return decrypted value if possible or the value itself otherwise
	 */
	private String decrypt(String toDecrypt) {
		if (toDecrypt != null) {
			Encryptor enc = new Encryptor(null);
			try {
				// A value Encryptor cannot decrypt is kept as given, trimmed.
				return enc.decrypt(toDecrypt.trim());
			} catch (Exception e) {
				// no problem returning the value if it cannot be decrypted by the current cipher
				return toDecrypt.trim();
			}
		}
		return toDecrypt;
	}

	@Override
	public String toString() {
		return config != null ? "Security Config loaded size: " + config.size() : "Security Config not loaded";
	}

	/**
	 * After this, each of the four getters reloads from disk on its next call using the current
	 * config.
	 */
	public synchronized void clearKeystores() {
		log.info("Clearing all loaded keystores");

		sslKeystore = null;
		sslTruststore = null;
		dsKeystore = null;
		dsTruststore = null;
	}
}
