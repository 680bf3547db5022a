package com.ixlevik.pe.client;

import com.ixlevik.pe.client.ahc.ApacheHttpAsyncConnection;
import com.ixlevik.pe.client.ahc.ApacheHttpConnection;

import java.lang.reflect.Constructor;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ConnectionFactory {
	private static Log logger = LogFactory.getLog(ConnectionFactory.class);

	protected static String connectionClassName = ApacheHttpConnection.class.getName();
	protected static String asyncConnectionClassName = ApacheHttpAsyncConnection.class.getName();

	static {
		if (System.getProperty("peConnectionClassName") != null) {
			connectionClassName = System.getProperty("peConnectionClassName");
			logger.info("Using hub connection class " + connectionClassName);
		} else {
			logger.info("Using default hub connection class " + connectionClassName);
		}
	}

	/**
	 * Get instantiated {@link EngineConnection} with default base URL and DNS and
	 * key alias of lowercase value of channelName
	 * 
	 * @param channelName - the channel name
	 * @return {@link EngineConnection}
	 */
	public static EngineConnection getEngineConnection(String channelName) {
		return getEngineConnection(ClientConfig.BASE_URL, ClientConfig.MY_DNS, channelName, channelName.toLowerCase());
	}

	/**
	 * Get instantiated {@link EngineConnection} with default base URL and DNS
	 * 
	 * @param channelName - the channel name
	 * @param sslKeyAlias - ssl key alias
	 * @return {@link EngineConnection}
	 */
	public static EngineConnection getEngineConnection(String channelName, String sslKeyAlias) {
		return getEngineConnection(ClientConfig.BASE_URL, ClientConfig.MY_DNS, channelName, sslKeyAlias);
	}

	/**
	 * Get instantiated {@link EngineConnection}
	 * 
	 * @param url         - base URL to connect to
	 * @param myDns       - session specific DNS mappings
	 * @param channelName - the channel name
	 * @param sslKeyAlias - ssl key alias
	 * @return {@link EngineConnection}
	 */
	public static EngineConnection getEngineConnection(String url, Map<String, List<String>> myDns, String channelName,
			String sslKeyAlias) {
		try {
			Class connectionClass = Class.forName(connectionClassName);
			Constructor cstr = connectionClass.getConstructor(String.class, Map.class, String.class, String.class);
			return (EngineConnection) cstr.newInstance(url, myDns, channelName, sslKeyAlias);
		} catch (Exception e) {
			throw new RuntimeException("Failed instantiating engine connection class " + connectionClassName, e);
		}
	}

	/**
	 * Get instantiated {@link EngineAsyncConnection} with default base URL and DNS
	 * 
	 * @param channelName - the channel name
	 * @param sslKeyAlias - ssl key alias
	 * @return {@link EngineAsyncConnection}
	 */
	public static EngineAsyncConnection getEngineAsyncConnection(String channelName, String sslKeyAlias) {
		return getEngineAsyncConnection(ClientConfig.BASE_URL, ClientConfig.MY_DNS, channelName, sslKeyAlias);
	}

	/**
	 * Get instantiated {@link EngineAsyncConnection}
	 * 
	 * @param url         - base URL to connect to
	 * @param myDns       - session specific DNS mappings
	 * @param channelName - the channel name
	 * @param sslKeyAlias - ssl key alias
	 * @return {@link EngineAsyncConnection}
	 */
	public static EngineAsyncConnection getEngineAsyncConnection(String url, Map<String, List<String>> myDns,
			String channelName, String sslKeyAlias) {
		try {
			Class connectionClass = Class.forName(asyncConnectionClassName);
			Constructor cstr = connectionClass.getConstructor(String.class, Map.class, String.class, String.class);
			return (EngineAsyncConnection) cstr.newInstance(url, myDns, channelName, sslKeyAlias);
		} catch (Exception e) {
			throw new RuntimeException("Failed instantiating engine connection class " + asyncConnectionClassName, e);
		}
	}
}
