package com.ixlevik.pe.client.ahc;

import java.security.cert.X509Certificate;

import org.apache.http.ssl.TrustStrategy;

/**
 * Trusts no certificate by itself: trust is decided by the trust managers of the SSL truststore
 */
public class SSLTrustStrategy implements TrustStrategy {

	public static final SSLTrustStrategy instance = new SSLTrustStrategy();

	@Override
	public boolean isTrusted(X509Certificate[] chain, String authType) {
		return false;
	}
}
