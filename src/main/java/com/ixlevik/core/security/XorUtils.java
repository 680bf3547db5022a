/*
 * Reversibly encodes strings: encrypt XORs each byte with one constant byte, Base64-encodes the
 * result and prepends the marker, while decrypt checks for the marker, strips it, Base64-decodes
 * and runs the same xor, since XOR with one byte undoes itself.
 */
package com.ixlevik.core.security;

import java.io.IOException;
import java.util.Base64;

public class XorUtils {
	private static final String XOR_ALG = "{XOR}";

	public boolean isEncoded(String s) {
		return (s.indexOf(XOR_ALG) == 0);
	}

	public String encrypt(String decoded) {
		// Both directions use the platform default charset, so a round trip needs matching
		// defaults.
		byte[] decodedPass = decoded.getBytes();
		byte[] encoded = xor(decodedPass);
		String base64Encoded = Base64.getEncoder().encodeToString(encoded);
		return XOR_ALG + base64Encoded;
	}

	public String decrypt(String encoded) throws IOException {
		if (!isEncoded(encoded)) {
			throw new IOException("Input is not encoded");
		}
		String encodedPass = encoded.substring(XOR_ALG.length());
		byte[] base64decoded = Base64.getDecoder().decode(encodedPass);
		byte[] decoded = xor(base64decoded);
		return new String(decoded);
	}

	private byte[] xor(byte[] bytes) {
		byte[] xor_bytes = null;
		if (bytes != null) {
			xor_bytes = new byte[bytes.length];
			for (int i = 0; i < bytes.length; i++) {
				xor_bytes[i] = (byte) (0x59 ^ bytes[i]);
			}
		}
		return xor_bytes;
	}
}
