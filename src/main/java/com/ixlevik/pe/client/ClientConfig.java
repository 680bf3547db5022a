package com.ixlevik.pe.client;

import com.ixlevik.core.ResourceUtils;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeMap;
import java.util.regex.Pattern;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * PE Client Config<br>
 * Has default values for each property
 *
 */
public class ClientConfig {
	private static Log logger = LogFactory.getLog(ClientConfig.class);
	/**
	 * The version of the client lib
	 */
	public static final String VERSION = "0.9.0";
	/**
	 * RTP PE Url. End points will be added to this url. This is defaulted for use
	 * with local simulator
	 */
	public static String BASE_URL = "http://localhost:8080/pe";

	/**
	 * RTP Admin Url. If not provided, Admin url is assumed to be under the RTP url
	 */
	public static String ADMIN_URL = BASE_URL + "/Admin";

	/**
	 * DNS mapping for specific channels and currencies
	 */
	public static Map<String, List<String>> MY_DNS = new TreeMap<>();

	public static int HTTP_CONNECTION_TIMEOUT = 2; // In seconds
	public static int HTTP_REQUEST_TIMEOUT = 30; // In seconds
	public static int HTTP_SEND_PAYMENT_TIMEOUT = 25; // In seconds
	public static int HTTP_RECEIVE_MESSAGE_TIMEOUT = 15; // In seconds
	public static int HTTP_MESSAGE_FAIL_FAST_TIMEOUT = 2; // In seconds
	// If message transmission fails due to communication issues, the following
	// parameters controls how much time would pass until the next retry
	public static int RETRY_COUNT = 5;
	public static int RETRY_DELAY = 1000; // In msecs

	/**
	 * Determines if to sign the outgoing message hash
	 */
	public static boolean SIGN_OUTGOING = false;

	/**
	 * The default connection pool size for instantiated {@link EngineConnection}
	 */
	public static int MAX_CONNECTION_POOL = 10;

	/**
	 * CLR Member for result of request-to-pay message
	 */
	public static String RTP_CLR_MMB_ID = "XA0001";
	/**
	 * Config file name
	 */
	public final static String CLIENT_CONFIG_DEFAULT_FILENAME = "client-config.properties";
	public final static String MY_DNS_KEY = "MY_DNS";

	static {
		// load data from configuration file and set config
		loadConfig();
	}

	private static void loadConfig() {
		try {
			logger.info("RTP clientLib Version: " + VERSION);
			String configFileProperty = System.getProperty("rtpClientConfig");
			if (configFileProperty == null || configFileProperty.trim().equals("")) {
				configFileProperty = ClientConfig.CLIENT_CONFIG_DEFAULT_FILENAME;
			}
			logger.info("Using RTP client configuration file: " + configFileProperty);
			Properties props = new Properties();
			try (InputStream is = ResourceUtils.getFromConfigPathAsStream(configFileProperty)) {
				props.load(is);
			}

			// MY_DNS
			for (Map.Entry<Object, Object> ent : props.entrySet()) {
				String key = (String) ent.getKey();
				// split MY_DNS keys
				if (key.startsWith(MY_DNS_KEY)) {
					String name = key.substring(MY_DNS_KEY.length());
					List<String> values = new ArrayList<>();
					for (String val : ((String) ent.getValue()).split(Pattern.quote(","))) {
						values.add(val);
					}
					MY_DNS.put(name, values);
				}
			}

			// read config fields
			Field[] flds = ClientConfig.class.getDeclaredFields();
			if (flds != null) {
				for (Field fld : flds) {
					if (Modifier.isPublic(fld.getModifiers()) && Modifier.isStatic(fld.getModifiers())
							&& !Modifier.isFinal(fld.getModifiers())) {
						String value = props.getProperty(fld.getName());
						Class<?> fieldType = fld.getType();
						boolean warn = false;
						if (fieldType.equals(String.class)) {
							if (value != null) {
								fld.set(null, value);
							}
						} else if (fieldType.equals(int.class) || fieldType.equals(Integer.class)) {
							if (value != null) {
								try {
									fld.set(null, Integer.parseInt(value));
								} catch (NumberFormatException ex) {
									warn = true;
								}
							}
						} else if (fieldType.equals(long.class) || fieldType.equals(Long.class)) {
							if (value != null) {
								try {
									fld.set(null, Long.parseLong(value));
								} catch (NumberFormatException ex) {
									warn = true;
								}
							}
						} else if (fieldType.equals(boolean.class) || fieldType.equals(Boolean.class)) {
							if (value != null) {
								// accept only "true" or "false", ignoring case
								if (Boolean.TRUE.toString().equalsIgnoreCase(value)) {
									fld.set(null, true);
								} else if (Boolean.FALSE.toString().equalsIgnoreCase(value)) {
									fld.set(null, false);
								} else {
									warn = true;
								}
							}
						} else {
							// other data types are neither set nor logged
							continue;
						}

						if (value == null) {
							if (!"ADMIN_URL".equals(fld.getName())) {
								// log all other fields. fields that weren't set will default to whatever value
								// they were initialized in the code.
								logger.debug("ClientConfig." + fld.getName() + " will default to "
										+ getFieldValueAsString(fld));
							}
						} else if (warn) {
							logger.warn("Value " + value + " Could not be parsed. ClientConfig." + fld.getName()
									+ " will default to " + getFieldValueAsString(fld));
						} else {
							logger.info("ClientConfig." + fld.getName() + " is " + value);
						}
					}
				}
			}

			// Handle default for ADMIN_URL
			if (props.getProperty("ADMIN_URL") == null) {
				ADMIN_URL = BASE_URL + "/Admin";
				logger.info("ClientConfig.ADMIN_URL will default to " + ClientConfig.ADMIN_URL);
			}

			logger.info("Client config loaded");
		} catch (Exception ex) {
			logger.warn("No config file loaded. Using defaults. Exception: " + ex.getMessage());
		}
	}

	private static String getFieldValueAsString(Field fld) throws IllegalAccessException {
		Class<?> fieldType = fld.getType();
		Object defaultValue = fld.get(null);
		String logValue = null;
		// print arrays correctly
		if (fieldType.isArray()) {
			logValue = Arrays.toString((Object[]) defaultValue);
		} else if (Map.class.isAssignableFrom(fieldType) && defaultValue != null) {
			StringBuilder sb = new StringBuilder();
			for (Map.Entry<?, ?> ent : ((Map<?, ?>) defaultValue).entrySet()) {
				sb.append("[").append(ent.getKey()).append("=").append(ent.getValue()).append("]");
			}
			logValue = sb.toString();
		} else {
			logValue = String.valueOf(defaultValue);
		}

		return logValue;
	}
}
