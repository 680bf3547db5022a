package com.ixlevik.xml;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.net.URL;

import javax.xml.transform.Source;
import javax.xml.transform.TransformerException;
import javax.xml.transform.URIResolver;
import javax.xml.transform.stream.StreamSource;

import org.xml.sax.InputSource;

/**
 * Resolves entities and stylesheets by name under a home folder: as a file there, or else as a
 * class path resource
 */
public class EntityResolver implements org.xml.sax.EntityResolver, URIResolver, Serializable {
	private static final long serialVersionUID = 1L;

	private final String homeFolder;

	public EntityResolver(String homeFolder) {
		this.homeFolder = homeFolder == null ? "" : homeFolder;
	}

	public String getHomeFolder() {
		return homeFolder;
	}

	/**
	 * The file or class path resource of that name under the home folder, or null
	 */
	private URL locate(String name) throws IOException {
		String path = homeFolder.isEmpty() || homeFolder.endsWith("/") ? homeFolder + name : homeFolder + "/" + name;
		File file = new File(path);
		if (file.isFile()) {
			return file.toURI().toURL();
		}
		return Thread.currentThread().getContextClassLoader().getResource(path);
	}

	/**
	 * Resolves the file name of the system id under the home folder; null (the parser opens the
	 * system id itself) when there is none
	 */
	public InputSource resolveEntity(String publicId, String systemId) throws IOException {
		if (systemId == null) {
			return null;
		}
		URL url = locate(new File(systemId).getName());
		if (url == null) {
			return null;
		}
		InputSource source = new InputSource(url.openStream());
		source.setPublicId(publicId);
		source.setSystemId(url.toExternalForm());
		return source;
	}

	/**
	 * Resolves a stylesheet under the home folder
	 */
	public Source resolve(String href, String base) throws TransformerException {
		try {
			URL url = locate(href);
			if (url == null) {
				url = locate(new File(href).getName());
			}
			if (url == null) {
				throw new TransformerException("Cannot find " + href + " in " + homeFolder);
			}
			return new StreamSource(url.openStream(), url.toExternalForm());
		} catch (IOException ioe) {
			throw new TransformerException(ioe);
		}
	}
}
