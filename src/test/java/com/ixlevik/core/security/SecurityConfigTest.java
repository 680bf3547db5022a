/*
 * Exercises SecurityConfig as read from a temporary config dir. Each test writes
 * security.properties there through SecurityConfigs.write and builds a fresh instance with load,
 * which runs the private constructor while the config-dir system property names that dir. The
 * tests cover entries marked for encryption, defaults, password fallback, the keystores named in
 * the file, replacement of the DS keystore, the XOR-encoded key password file and the version
 * strings. Key files are read from paths under the working directory, copied into the temp dir
 * when a test rewrites or deletes them.
 */
package com.ixlevik.core.security;

import static com.ixlevik.core.security.SecurityConfigs.inDir;
import static com.ixlevik.core.security.SecurityConfigs.load;
import static com.ixlevik.core.security.SecurityConfigs.write;
import static org.junit.jupiter.api.Assertions.*;

import com.ixlevik.core.SystemConfigurationException;

import java.io.IOException;
import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.util.Properties;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SecurityConfigTest {
	/**
	 * JUnit gives each test a new empty directory; settings files and copied key files live here.
	 */
	@TempDir
	Path dir;

	/**
	 * Absolute form of a path under the working directory, written into settings entries that name
	 * key files.
	 */
	private static String abs(String path) {
		return Path.of(path).toAbsolutePath().toString();
	}

	/**
	 * Copies a key file into the temp dir under its own name, for tests that rewrite or delete it,
	 * so the source file stays as it is.
	 */
	private Path copy(String path) throws IOException {
		return Files.copy(Path.of(path), dir.resolve(Path.of(path).getFileName()));
	}

	/**
	 * Reads the settings file as stored on disk, to check what load wrote back rather than what
	 * SecurityConfig reports.
	 */
	private static Properties read(Path file) throws IOException {
		Properties properties = new Properties();
		try (Reader reader = Files.newBufferedReader(file)) {
			properties.load(reader);
		}
		return properties;
	}

	@Test
	void encryptsMarkedEntriesOnFirstLoadAndReadsThemDecryptedAndTrimmed() throws Exception {
		// The encrypt. prefix marks keyPass for encryption, and the trailing spaces check that
		// values come back trimmed.
		Path file = write(dir, "keystore.type=PKCS12", "encrypt.keyPass=changeit  ", "certificateAlias=banka  ",
				"DSkeyFile=" + abs("keys/ds-keystore.p12"));
		SecurityConfig config = load(dir);
		// After the first load the file holds the value in {AES} form, and the file content
		// becomes the failure message.
		assertTrue(read(file).getProperty("encrypt.keyPass").startsWith("{AES}"), Files.readString(file));
		assertEquals("changeit", config.getProperty("keyPass"));
		assertEquals("banka", config.getSystemKeyAlias());
		assertTrue(config.getDSKeystore().containsAlias("banka"));

		// A second load must leave the file byte for byte as it is, since an already encrypted
		// value is not encrypted again.
		byte[] encrypted = Files.readAllBytes(file);
		assertEquals("changeit", load(dir).getProperty("keyPass"));
		assertArrayEquals(encrypted, Files.readAllBytes(file), "an encrypted value is not rewritten");
	}

	@Test
	void markedValueThatDoesNotDecryptIsKeptAsItIs() throws Exception {
		// A marked value that is not valid ciphertext: load returns it verbatim and leaves the
		// file unchanged instead of failing.
		Path file = write(dir, "encrypt.keyPass={AES}AAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAA");
		byte[] before = Files.readAllBytes(file);
		assertEquals("{AES}AAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAA", load(dir).getProperty("keyPass"));
		assertArrayEquals(before, Files.readAllBytes(file));
	}

	@Test
	void absentEntriesTakeTheirDefaults() throws Exception {
		// Only the alias is set, so each other getter reports its built-in default; the verifier
		// provider is the same object as the provider.
		write(dir, "certificateAlias=banka");
		SecurityConfig config = load(dir);
		assertEquals("BC", config.getProvider().getName());
		assertSame(config.getProvider(), config.getVerifierProvider());
		assertEquals("JKS", config.getKeystoreType());
		assertEquals("SHA1withRSA", config.getSigningAlgorithm());
		assertEquals("SHA-256", config.getHashAlgorithm());
		assertEquals("banka", config.getSystemKeyAlias());
		assertFalse(config.isSslClientAuth());
	}

	@Test
	void missingSettingsFileIsAConfigurationError() throws Exception {
		// Builds the shared instance while the normal class path is in place, so the getInstance
		// call inside load finds it already built under the empty loader below.
		SecurityConfig.getInstance();
		Thread thread = Thread.currentThread();
		ClassLoader loader = thread.getContextClassLoader();
		// the empty config dir, and a class path without security.properties
		thread.setContextClassLoader(new ClassLoader(null) {
		});
		// The context loader is restored in finally so later tests see the class path again.
		try {
			assertThrows(SystemConfigurationException.class, () -> load(dir));
		} finally {
			thread.setContextClassLoader(loader);
		}
	}

	@Test
	void opensEachStoreAndReplacesTheDSKeystore() throws Exception {
		// The DS keystore is copied because replaceDSKeystore writes over it; the other stores are
		// read in place.
		Path ds = copy("keys/ds-keystore.p12");
		Path file = write(dir, "keystore.type=PKCS12", "keyPass=changeit", "DSkeyFile=" + ds, "DSTruststore=" + abs("keys/ds-truststore.p12"),
				"SSLkeyFile=" + abs("keys/ssl-keystore.p12"), "SSLTruststore=" + abs("keys/ssl-truststore.p12"),
				"hmacKeyStore=" + abs("keys/hmac.jceks"), "hmacKeyStorePass=changeit", "com.ixlevik.deployment.site=Lom\u00e9");
		SecurityConfig config = load(dir);
		assertTrue(config.getDSKeystore().containsAlias("banka"));
		assertTrue(config.getDSTruststore().containsAlias("engine"));
		assertTrue(config.getSSLKeystore().containsAlias("bankb"));
		assertTrue(config.getSSLTruststore().containsAlias("engine"));
		assertTrue(config.getHmacKeystore().containsAlias("hmac"));
		// A DS truststore is named but no dsTrustPass is set, which validateDistinctDSTruststore
		// refuses.
		assertThrows(SystemConfigurationException.class, config::validateDistinctDSTruststore, "no dsTrustPass");

		// Its banka certificate must end up both in the copied keystore file and in the config's
		// view after clearKeystores.
		KeyStore rogue = KeyStore.getInstance(new java.io.File("src/test/resources/keys/rogue-ds.p12"), "changeit".toCharArray());
		Certificate rogueCert = rogue.getCertificate("banka");
		// Runs with the config dir pointing at the temp dir, so the rewritten settings file is the
		// one written above.
		inDir(dir, () -> {
			config.replaceDSKeystore(rogue, "secret", true);
			return null;
		});
		// Drops the cached stores so getDSKeystore reopens the file that was just written.
		config.clearKeystores();
		assertEquals(rogueCert, config.getDSKeystore().getCertificate("banka"));
		assertEquals(rogueCert, KeyStore.getInstance(ds.toFile(), "secret".toCharArray()).getCertificate("banka"));
		// The new password is stored only in encrypted form under encrypt.dsKeyPass, and a
		// non-ASCII value in another entry survives the rewrite.
		Properties stored = read(file);
		assertNull(stored.getProperty("dsKeyPass"));
		assertEquals("Lom\u00e9", stored.getProperty("com.ixlevik.deployment.site"));
		assertTrue(stored.getProperty("encrypt.dsKeyPass").startsWith("{AES}"));
		assertEquals("secret", new String(load(dir).getDSKeystorePassword()));
	}

	@Test
	void passwordsFallBackAlongTheirChains() throws Exception {
		// The DS keystore falls back to keyPass and the SSL truststore to sslKeyPass, while the DS
		// truststore uses dsTrustPass as given.
		write(dir, "keyPass=k", "sslKeyPass=s", "dsTrustPass=t");
		SecurityConfig config = load(dir);
		assertEquals("k", new String(config.getDSKeystorePassword()));
		assertEquals("t", new String(config.getDSTruststorePassword()));
		assertEquals("s", new String(config.getSSLTruststorePassword()));

		// With no password entry at all the named stores still open, and with no alias entry the
		// alias is null.
		write(dir, "keystore.type=PKCS12", "DSkeyFile=" + abs("keys/ds-truststore.p12"), "SSLkeyFile=" + abs("keys/ssl-truststore.p12"));
		SecurityConfig none = load(dir);
		assertNotNull(none.getDSTruststore(), "no password at all");
		assertNotNull(none.getSSLTruststore());
		assertNull(none.getSystemKeyAlias());
	}

	@Test
	void distinctDSTruststoreNeedsItsOwnFileAndPassword() throws Exception {
		assertDoesNotThrow(SecurityConfig.getInstance()::validateDistinctDSTruststore);
		// Both refused cases set dsTrustPass: the first names no DS truststore, and the second
		// names the same file as the keystore.
		String[][] refused = { { "DSkeyFile=ds.p12", "dsTrustPass=x" }, { "DSkeyFile=ds.p12", "DSTruststore=ds.p12", "dsTrustPass=x" } };
		for (String[] lines : refused) {
			write(dir, lines);
			assertThrows(SystemConfigurationException.class, load(dir)::validateDistinctDSTruststore, String.join(" ", lines));
		}
	}

	@Test
	void encKeyPasswordFileIsXorEncodedOnFirstRead() throws Exception {
		// Copied because the first read replaces the file content with an XOR-encoded form.
		Path pass = copy("keys/enc-key.pass");
		write(dir, "encKeyStore=" + abs("keys/enc-key.jceks"), "encKeyFile=" + pass, "encKeyAlias=enc");
		SecurityConfig config = load(dir);
		byte[] key = config.getEncKey();
		assertNotNull(key);
		// The file now holds the encoded password; a second getEncKey gives the same bytes and
		// leaves the file unchanged.
		String encoded = Files.readString(pass);
		assertEquals("changeit", new XorUtils().decrypt(encoded));
		assertArrayEquals(key, config.getEncKey());
		assertEquals(encoded, Files.readString(pass));

		// Once the password file is gone getEncKey returns null, so the key is read again on each
		// call.
		Files.delete(pass);
		assertNull(config.getEncKey());
	}

	@Test
	void versionStringsNameTheDeploymentSite() throws Exception {
		// The long version inserts the deployment-site system property, and a site entry in the
		// settings file takes precedence over that property.
		SecurityConfig config = SecurityConfig.getInstance();
		assertEquals("PE Client", config.getSystemShortVersion());
		assertEquals("PE Client 0.9.0", config.getSystemVersion());
		assertEquals("PE Client 0.9.0 - 1", config.getSystemLongVersion());
		String site = "com.ixlevik.deployment.site";
		String old = System.setProperty(site, "Lagos");
		try {
			assertEquals("PE Client Lagos 0.9.0 - 1", config.getSystemLongVersion());
			write(dir, site + "=Accra");
			assertEquals("PE Client Accra", load(dir).getSystemShortVersion(), "the settings file wins");
		} finally {
			// Puts the property back as it was, clearing it if it was unset before.
			if (old == null)
				System.clearProperty(site);
			else
				System.setProperty(site, old);
		}
	}
}
