/*
 * Tests how ClientConfig fills its public static fields when its class initializer runs. Each load
 * defines the class anew in its own class loader over the test class path, reads the fields by
 * reflection and then restores both system properties. The properties are the config dir and
 * rtpClientConfig, set for that one run. The cases are the default file in the config dir, a named
 * file in that dir, and the class-path fallback.
 */
package com.ixlevik.pe.client;

import static org.junit.jupiter.api.Assertions.*;

import com.ixlevik.core.ResourceUtils;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ClientConfigTest {
	@TempDir
	Path dir;

	/** ClientConfig loaded afresh (its static initializer reads the settings) with the two system properties set. */
	private static Class<?> load(Path configDir, String configFile) throws Exception {
		// A null value clears that property for the run.
		String[] names = { ResourceUtils.RESOURCE_DIR_ROOT_PROPERTY, "rtpClientConfig" };
		String[] values = { configDir == null ? null : configDir.toString(), configFile };
		String[] old = new String[2];
		for (int i = 0; i < 2; i++) {
			// Set and clear both return the previous value, so old holds what to restore in either
			// case.
			old[i] = values[i] == null ? System.clearProperty(names[i]) : System.setProperty(names[i], values[i]);
		}
		try {
			List<URL> urls = new ArrayList<>();
			for (String entry : System.getProperty("java.class.path").split(File.pathSeparator)) {
				urls.add(new File(entry).toURI().toURL());
			}
			// The parent is the platform loader, not the application loader, so ClientConfig is
			// defined again and its static initializer reruns with the properties above.
			ClassLoader loader = new URLClassLoader(urls.toArray(new URL[0]), ClassLoader.getPlatformClassLoader());
			return Class.forName(ClientConfig.class.getName(), true, loader);
		} finally {
			for (int i = 0; i < 2; i++) {
				if (old[i] == null) {
					System.clearProperty(names[i]);
				} else {
					System.setProperty(names[i], old[i]);
				}
			}
		}
	}

	private static Object get(Class<?> config, String field) throws ReflectiveOperationException {
		return config.getField(field).get(null);
	}

	@Test
	void readsSettingsFromConfigDirNamedFileOrClassPath() throws Exception {
		Files.writeString(dir.resolve("client-config.properties"), "BASE_URL=http://127.0.0.1:1/pe\nRETRY_COUNT=7\n"
				+ "HTTP_REQUEST_TIMEOUT=20s\nMAX_CONNECTION_POOL=many\nSIGN_OUTGOING=TRUE\nMY_DNSlocalhost=127.0.0.2,127.0.0.1\n");
		Files.writeString(dir.resolve("other.properties"), "BASE_URL=http://127.0.0.1:2/pe\nADMIN_URL=http://127.0.0.1:3/admin\n"
				+ "RETRY_DELAY=50\nSIGN_OUTGOING=yes\n");

		// In the default file an unparsable number keeps its default, and ADMIN_URL is derived
		// from BASE_URL with /Admin appended. TRUE counts as true, and the MY_DNS prefix turns an
		// entry into a host-to-address-list map.
		Class<?> config = load(dir, null);
		assertEquals("http://127.0.0.1:1/pe", get(config, "BASE_URL"));
		assertEquals("http://127.0.0.1:1/pe/Admin", get(config, "ADMIN_URL"));
		assertEquals(7, get(config, "RETRY_COUNT"));
		assertEquals(30, get(config, "HTTP_REQUEST_TIMEOUT"), "a value that does not parse keeps its default");
		assertEquals(10, get(config, "MAX_CONNECTION_POOL"));
		assertEquals(true, get(config, "SIGN_OUTGOING"));
		assertEquals(1000, get(config, "RETRY_DELAY"));
		assertEquals("{localhost=[127.0.0.2, 127.0.0.1]}", get(config, "MY_DNS").toString());

		// In the named file an explicit ADMIN_URL is kept, the unset RETRY_COUNT takes its default
		// of 5, and yes counts as false.
		config = load(dir, "other.properties");
		assertEquals("http://127.0.0.1:2/pe", get(config, "BASE_URL"));
		assertEquals("http://127.0.0.1:3/admin", get(config, "ADMIN_URL"));
		assertEquals(50, get(config, "RETRY_DELAY"));
		assertEquals(5, get(config, "RETRY_COUNT"));
		assertEquals(false, get(config, "SIGN_OUTGOING"));
		assertEquals("{}", get(config, "MY_DNS").toString());

		// With no config dir and no file name, values come from the class-path copy.
		config = load(null, null);
		assertEquals("https://localhost:8443/pe", get(config, "BASE_URL"));
		assertEquals("https://localhost:8443/pe/Admin", get(config, "ADMIN_URL"));
	}
}
