package com.ixlevik.pe.client.ahc;

import java.net.Socket;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.Arrays;

import javax.net.ssl.SSLEngine;
import javax.net.ssl.X509ExtendedKeyManager;

/**
 * Key manager that offers only the client certificate under the selected key alias;
 * everything else is left to the delegate
 */
public class SelectableAliasKeyManager extends X509ExtendedKeyManager {
	private final X509ExtendedKeyManager delegate;
	private final String keyAlias;

	public SelectableAliasKeyManager(X509ExtendedKeyManager delegate, String keyAlias) {
		this.delegate = delegate;
		this.keyAlias = keyAlias;
	}

	/**
	 * @return the selected alias when the delegate holds a key of one of the types for the issuers, else null
	 */
	private String selectClientAlias(String[] keyTypes, Principal[] issuers) {
		for (String keyType : keyTypes) {
			String[] aliases = delegate.getClientAliases(keyType, issuers);
			if (aliases != null && Arrays.asList(aliases).contains(keyAlias)) {
				return keyAlias;
			}
		}
		return null;
	}

	@Override
	public String chooseClientAlias(String[] keyTypes, Principal[] issuers, Socket socket) {
		return selectClientAlias(keyTypes, issuers);
	}

	@Override
	public String chooseEngineClientAlias(String[] keyTypes, Principal[] issuers, SSLEngine engine) {
		return selectClientAlias(keyTypes, issuers);
	}

	@Override
	public String[] getClientAliases(String keyType, Principal[] issuers) {
		return delegate.getClientAliases(keyType, issuers);
	}

	@Override
	public String[] getServerAliases(String keyType, Principal[] issuers) {
		return delegate.getServerAliases(keyType, issuers);
	}

	@Override
	public String chooseServerAlias(String keyType, Principal[] issuers, Socket socket) {
		return delegate.chooseServerAlias(keyType, issuers, socket);
	}

	@Override
	public X509Certificate[] getCertificateChain(String alias) {
		return delegate.getCertificateChain(alias);
	}

	@Override
	public PrivateKey getPrivateKey(String alias) {
		return delegate.getPrivateKey(alias);
	}
}
