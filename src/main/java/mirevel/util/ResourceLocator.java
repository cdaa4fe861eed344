package mirevel.util;

import com.google.common.base.Throwables;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;

import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;

/**
 * Resolves paths relative to a root folder.
 */
public class ResourceLocator {
	private final String root;

	public ResourceLocator(String root) {
		this.root = root;
	}

	public String getRoot() {
		return root;
	}

	/**
	 * The file at path under the root; its missing parent folders are made, so writers can
	 * create it.
	 */
	public File getFile(String path) {
		File file = new File(root, path);
		// Runs on every call, reads included, so looking up a file in a missing folder creates the
		// folder.
		file.getParentFile().mkdirs();
		return file;
	}

	public URL getResource(String path) {
		try {
			return getFile(path).toURI().toURL();
		} catch (MalformedURLException e) {
			// Rethrown unchecked, so callers need no throws clause.
			throw Throwables.propagate(e);
		}
	}

	/**
	 * The root element of the XML file at path.
	 */
	public Element getXML(String path) {
		try {
			// Parsed anew on every call; nothing is cached.
			return new SAXReader().read(getResource(path)).getRootElement();
		} catch (DocumentException e) {
			throw Throwables.propagate(e);
		}
	}
}
