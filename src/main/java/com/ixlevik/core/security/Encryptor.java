package com.ixlevik.core.security;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts configuration values with AES. Encrypted values are marked with the
 * {AES} prefix.
 */
public class Encryptor {
	private static final String AES_ALG = "{AES}";
	private static final String TRANSFORMATION = "AES/GCM/NoPadding";
	private static final int IV_LENGTH = 12;
	private static final int TAG_LENGTH = 128;
	private static final byte[] DEFAULT_KEY = { 0x3a, 0x71, 0x0c, 0x5e, 0x12, 0x6b, 0x4f, 0x27, 0x58, 0x09, 0x7d, 0x33, 0x61, 0x1e, 0x44, 0x2f };

	private final SecretKeySpec key;

	/**
	 * @param key
	 *            the AES key, null for the built-in default key
	 */
	public Encryptor(byte[] key) {
		this.key = new SecretKeySpec(key == null ? DEFAULT_KEY : key, "AES");
	}

	/**
	 * @return the value encrypted, or the value itself when it is already
	 *         encrypted
	 */
	public String getEncryptedOnce(String value) {
		if (value.startsWith(AES_ALG))
			return value;
		try {
			byte[] iv = new byte[IV_LENGTH];
			new SecureRandom().nextBytes(iv);
			Cipher cipher = Cipher.getInstance(TRANSFORMATION);
			cipher.init(Cipher.ENCRYPT_MODE, key, new GCMParameterSpec(TAG_LENGTH, iv));
			byte[] encrypted = cipher.doFinal(value.getBytes(StandardCharsets.UTF_8));
			byte[] out = ByteBuffer.allocate(iv.length + encrypted.length).put(iv).put(encrypted).array();
			return AES_ALG + Base64.getEncoder().encodeToString(out);
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException("Unable to encrypt value", e);
		}
	}

	/**
	 * @return the plain text of a value encrypted with this key
	 * @throws GeneralSecurityException
	 *             when the value is not marked or was not encrypted with this
	 *             key
	 */
	public String decrypt(String encrypted) throws GeneralSecurityException {
		if (!encrypted.startsWith(AES_ALG))
			throw new GeneralSecurityException("Input is not encrypted");
		// A malformed value fails with IllegalArgumentException, a foreign one in doFinal.
		byte[] in = Base64.getDecoder().decode(encrypted.substring(AES_ALG.length()));
		Cipher cipher = Cipher.getInstance(TRANSFORMATION);
		cipher.init(Cipher.DECRYPT_MODE, key, new GCMParameterSpec(TAG_LENGTH, in, 0, IV_LENGTH));
		return new String(cipher.doFinal(in, IV_LENGTH, in.length - IV_LENGTH), StandardCharsets.UTF_8);
	}
}
