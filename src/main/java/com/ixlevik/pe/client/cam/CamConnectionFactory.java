/*
 * Creates CamConnection instances by reflection. The class to use is read once at class load from
 * the proxyConnectionClassName system property and defaults to ApacheHttpCamConnection. Each call
 * looks up a public constructor taking (String, Map, String, String) and passes it the URL, host
 * map, channel name and key alias.
 */
package com.ixlevik.pe.client.cam;

import com.ixlevik.pe.client.ClientConfig;
import com.ixlevik.pe.client.ConnectionFactory;

import java.lang.reflect.Constructor;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class CamConnectionFactory {
	
	private static Log logger = LogFactory.getLog(ConnectionFactory.class);
	protected static String connectionClassName;
	
	static {
		connectionClassName = ApacheHttpCamConnection.class.getName();
		if (System.getProperty("proxyConnectionClassName") != null) {
			connectionClassName = System.getProperty("proxyConnectionClassName");
			logger.info("Using proxy connection class " + connectionClassName);
		} else {
			logger.info("Using default proxy connection class " + connectionClassName);
		}
	}
	
	public static CamConnection getCamConnection(String channelName) {
		// Uses the lower-cased channel name as the SSL key alias, e.g. channel ABC uses alias abc.
		return getCamConnection(ClientConfig.BASE_URL, ClientConfig.MY_DNS, channelName, channelName.toLowerCase());
	}

	public static CamConnection getCamConnection(String channelName, String sslKeyAlias) {
		return getCamConnection(ClientConfig.BASE_URL, ClientConfig.MY_DNS, channelName, sslKeyAlias);
	}
		
	public static CamConnection getCamConnection(String url, Map<String, List<String>> myDns, String channelName, String sslKeyAlias) {
		try {
			Class connectionClass = Class.forName(connectionClassName);
			Constructor cstr = connectionClass.getConstructor(String.class, Map.class, String.class, String.class);
			return (CamConnection) cstr.newInstance(url, myDns, channelName, sslKeyAlias);
		} catch (Exception e) {
			// Any lookup or construction failure becomes an unchecked RuntimeException, including
			// an InitializationException from the constructor, which arrives inside an
			// InvocationTargetException.
			throw new RuntimeException("Failed instantiating engine connection class " + connectionClassName, e);
		}
	}
}
