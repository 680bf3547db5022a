/*
 * Resolves resources by name through the current thread's context class loader and, for
 * configuration files, first through a directory named by the RESOURCE_DIR_ROOT_PROPERTY system
 * property. getFromConfigPathAsStream and getFromConfigPath share one lookup rule: a file under
 * that directory wins, otherwise the classpath. The first returns an open stream, the second a
 * URI. The toByteArray methods read a whole stream or URI into memory. Lookups that find nothing
 * return null instead of throwing.
 */
package com.ixlevik.core;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Provides convenient resource resolution taking into account configuration settings
 */
public class ResourceUtils {
    public static final String RESOURCE_DIR_ROOT_PROPERTY = "com.ixlevik.config.dir";
    
    protected static final Log log = LogFactory.getLog(ResourceUtils.class);

    private ResourceUtils() {
    }

    /**
     * The context class loader belongs to the calling thread, so results can differ by thread.
     */
    public static ClassLoader getCurrentClassLoader() {
        return Thread.currentThread().getContextClassLoader();
    }

    public static InputStream getResourceAsStream(String name) {
        return getCurrentClassLoader().getResourceAsStream(name);
    }

    public static URL getResource(String name) {
        return getCurrentClassLoader().getResource(name);
    }

    /**
     * Returns null instead of throwing when the file cannot be opened; the caller owns the stream
     * and must close it.
     */
    public static InputStream getAbsolutePathAsStream(String filePath) {
        InputStream is = null;
        try {
            is = new FileInputStream(filePath);
        }
        catch (FileNotFoundException e) {
            log.debug("Cannot find file " + filePath, e);
        }
        return is;
    }

    /**
     * Lookup order: the file under the directory named by com.ixlevik.config.dir, then the
     * classpath. Returns null if neither has it.
     */
    public static InputStream getFromConfigPathAsStream(String filePath) {
        InputStream is = null;
        String configuredPath = System.getProperty(RESOURCE_DIR_ROOT_PROPERTY);
        if (configuredPath != null) {
            File f = new File(configuredPath, filePath);
            try {
                is = new FileInputStream(f);
            }
            catch (FileNotFoundException e) {
                log.debug("Cannot find file " + filePath, e);
            }
            if (is != null) {
                if (log.isInfoEnabled())
                    log.info("Using resource " + filePath + " from config path " + configuredPath);
            }
            else if (log.isInfoEnabled()) {
                log.info("Resource " + filePath + " not available on config path " + configuredPath + ". Defaulting to deploy.");
            }
        }
        else if (log.isInfoEnabled())
            log.info("System property for config directory not specified: " + RESOURCE_DIR_ROOT_PROPERTY);

        // The classpath fallback runs both when the property is unset and when the file is missing
        // under it; the result is still null if the classpath lacks it too.
        if (is == null) {
            is = ResourceUtils.getResourceAsStream(filePath);
        }
        return is;
    }
    public static URI getFromConfigPath (String filePath) throws URISyntaxException {
        URI uri = null;
        String configuredPath = System.getProperty(RESOURCE_DIR_ROOT_PROPERTY);
        if(configuredPath!=null){
            File f = new File(configuredPath, filePath);
            // Unlike the stream variant, this checks existence with exists() instead of opening
            // the file.
            if(f.exists()){
                if (log.isInfoEnabled())
                    log.info("Using resource " + filePath + " from  config path " + configuredPath);
                return f.toURI();
            } else if(log.isInfoEnabled()){
                log.info("Resource " + filePath + " not available on config path " + configuredPath + ". Defaulting to deploy.");
            }
        }
        URL url = getResource(filePath);
        if(url!=null)
            uri = new URI(url.toString().replace(" ", "%20"));
        return uri;
    }

    public static Class<?> getClass(String className) throws ClassNotFoundException {
        // Passing true runs the class's static initializers on load.
        return Class.forName(className, true, getCurrentClassLoader());
    }

    public static byte[] toByteArray(InputStream input) throws IOException {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;

        // read returns -1 only at end of stream, and n can be smaller than the 4096-byte buffer,
        // so only n bytes are copied on each pass; the input stream is left open for the caller.
        while (-1 != (n = input.read(buffer))) {
            output.write(buffer, 0, n);
        }

        return output.toByteArray();
    }

    public static byte[] toByteArray(URI uri) throws IOException {
        URL url = uri.toURL();

        // try-with-resources closes the stream even when reading fails.
        try (InputStream input = url.openStream();) {
            return toByteArray(input);
        }
    }
    
}
