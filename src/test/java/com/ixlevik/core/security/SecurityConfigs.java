package com.ixlevik.core.security;

import com.ixlevik.core.ResourceUtils;

import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.Callable;

/**
 * Test helper: SecurityConfig instances built afresh from a config dir, and
 * the swap of the shared instance. The system property is always restored.
 */
public final class SecurityConfigs {

	private SecurityConfigs() {
	}

	/** Writes security.properties into dir from the lines given. */
	public static Path write(Path dir, String... lines) throws IOException {
		return Files.writeString(dir.resolve("security.properties"), String.join("\n", lines) + "\n");
	}

	/** Runs the call with com.ixlevik.config.dir set to dir. */
	public static <T> T inDir(Path dir, Callable<T> call) throws Exception {
		SecurityConfig.getInstance(); // the shared instance keeps the default settings
		String old = System.getProperty(ResourceUtils.RESOURCE_DIR_ROOT_PROPERTY);
		System.setProperty(ResourceUtils.RESOURCE_DIR_ROOT_PROPERTY, dir.toString());
		try {
			return call.call();
		} finally {
			if (old == null)
				System.clearProperty(ResourceUtils.RESOURCE_DIR_ROOT_PROPERTY);
			else
				System.setProperty(ResourceUtils.RESOURCE_DIR_ROOT_PROPERTY, old);
		}
	}

	/** A new SecurityConfig read from dir, as the constructor reads it. */
	public static SecurityConfig load(Path dir) throws Exception {
		return inDir(dir, SecurityConfigs::create);
	}

	static SecurityConfig create() throws Exception {
		Constructor<SecurityConfig> constructor = SecurityConfig.class.getDeclaredConstructor();
		constructor.setAccessible(true);
		try {
			return constructor.newInstance();
		} catch (InvocationTargetException e) {
			throw (Exception) e.getCause();
		}
	}

	/** Makes config the one getInstance() returns; returns the previous one. */
	public static SecurityConfig use(SecurityConfig config) throws ReflectiveOperationException {
		Field field = SecurityConfig.class.getDeclaredField("instance");
		field.setAccessible(true);
		SecurityConfig old = (SecurityConfig) field.get(null);
		field.set(null, config);
		return old;
	}
}
