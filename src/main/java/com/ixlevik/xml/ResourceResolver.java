/*
 * Resolves schema imports and includes for validation by loading the referenced file from the
 * classpath under the resolver's home folder and returning it as an LSInput. Loaded schema text is
 * kept in a static map shared by all instances, so each path is read from the classpath at most
 * once per successful load.
 */
package com.ixlevik.xml;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.w3c.dom.bootstrap.DOMImplementationRegistry;
import org.w3c.dom.ls.DOMImplementationLS;
import org.w3c.dom.ls.LSInput;
import org.w3c.dom.ls.LSResourceResolver;

public class ResourceResolver extends EntityResolver implements LSResourceResolver {

	private static final long serialVersionUID = 7363137306700526162L;
	static Map<String, String> schemas = new ConcurrentHashMap<String, String>();
    private DOMImplementationLS domImplementationLS;

    public ResourceResolver(String homeFolder) throws ClassNotFoundException, IllegalAccessException,
                                                      InstantiationException {
        super(homeFolder);
        // Sets a JVM-wide system property before the registry lookup, so it affects every later
        // DOMImplementationRegistry use in the process.
        System.setProperty(DOMImplementationRegistry.PROPERTY,
                           "org.apache.xerces.dom.DOMImplementationSourceImpl");
        DOMImplementationRegistry registry = DOMImplementationRegistry.newInstance();

        this.domImplementationLS =
                (DOMImplementationLS)registry.getDOMImplementation("LS");
    }
    
    private String getStringFromStream(InputStream is){
    	// Reads the whole stream with the platform default charset until read returns -1; on an
    	// IOException it logs and returns null, so the caller caches nothing.
    	char[] buffer = new char[64 * 1024];
        StringBuilder out = new StringBuilder();
        int read = 0;
        try (Reader in = new InputStreamReader(is)) {
        	do {
                read = in.read(buffer, 0, buffer.length);
                if (read > 0) {
                    out.append(buffer, 0, read);
                }
            } while (read >= 0);			
		} catch (IOException ioe) {
			XMLLogger.error("Could not read the schema file.", ioe);
			return null;
		}

        return out.toString();
    }

    /**
     * Method for resolving an resources
     */
    public LSInput resolveResource(String type, String namespaceURI,
                                   String publicId, String systemId,
                                   String baseURI) {
        LSInput lsInput = this.domImplementationLS.createLSInput();
        // With no systemId, an empty LSInput is returned and resolution is left to the validator.
        if(systemId==null)
        	return lsInput;
        
        // Only the file name of systemId is kept and appended directly to the home folder, e.g.
        // home "xsd/" and systemId "a/b/c.xsd" give "xsd/c.xsd".
        String path = this.getHomeFolder() + new File(systemId).getName();
        String schema = null;
        if(schemas.containsKey(path)){
			schema = schemas.get(path);
		}
        else {
        	InputStream is = Thread.currentThread().getContextClassLoader().getResourceAsStream(path);
        	if(is != null) {
        		schema = getStringFromStream(is);
        		if (schema != null)
        			schemas.put(path, schema);
        	}
        }
		// When the resource is not found, no byte stream is set and only the systemId is returned.
		if(schema != null)
			lsInput.setByteStream(new ByteArrayInputStream(schema.getBytes()));
        lsInput.setSystemId(systemId);
        return lsInput;
    }
}
