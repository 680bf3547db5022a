/*
 * Checks the Encryptor round trip. An encrypted value passes through getEncryptedOnce unchanged,
 * and a fresh null-key instance decrypts it. Plain text fails to decrypt, and so does the same
 * output under an explicitly given key.
 */
package com.ixlevik.core.security;

import static org.junit.jupiter.api.Assertions.*;

import java.security.GeneralSecurityException;

import org.junit.jupiter.api.Test;

class EncryptorTest {

	@Test
	void decryptsOnlyWhatItsKeyEncrypted() throws Exception {
		Encryptor enc = new Encryptor(null);
		String once = enc.getEncryptedOnce("changeit");
		assertEquals(once, enc.getEncryptedOnce(once));
		assertEquals("changeit", new Encryptor(null).decrypt(once));
		assertThrows(GeneralSecurityException.class, () -> enc.decrypt("changeit"));
		assertThrows(GeneralSecurityException.class, () -> new Encryptor(new byte[16]).decrypt(once));
	}
}
