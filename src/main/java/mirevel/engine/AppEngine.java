package mirevel.engine;

import com.google.common.collect.Maps;

import java.util.Collection;
import java.util.Map;

import mirevel.app.IApp;

/**
 * The apps of a server by name.
 */
public class AppEngine {
	/**
	 * Apps are looked up concurrently, so a concurrent map is used; a null name or app throws.
	 */
	private final Map<String, AbstractApp> apps = Maps.newConcurrentMap();

	/**
	 * An app whose name is already present replaces the earlier one.
	 */
	public void addApp(AbstractApp app) {
		apps.put(app.getName(), app);
	}

	/**
	 * The app of that name, or null.
	 */
	public IApp getApp(String name) {
		return apps.get(name);
	}

	/**
	 * A live view: apps added later show up in it.
	 */
	public Collection<AbstractApp> getApps() {
		return apps.values();
	}
}
