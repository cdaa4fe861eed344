/*
 * Base for declare elements, keeping import libs by name, packages as name to file name, and
 * parameters as name to value. Each add replaces any entry with the same key, and the getters
 * return the maps themselves.
 */
package mirevel.engine.tags.container;

import com.google.common.collect.Maps;

import java.util.Map;

/*
 * declare基类
 * <declare>
 * <import></import>
 * <para></para>
 * </declare>
 */
public class ImportBase {
	protected Map<String, ImportLib> libs = Maps.newHashMap();
	protected Map<String, Object> packages = Maps.newHashMap();
	protected Map<String, String> paras = Maps.newHashMap();

	public void addPara(String name, String value) {
		paras.put(name, value);
	}

	public void addImportLib(ImportLib lib) {
		libs.put(lib.getName(), lib);
	}

	public void addPackage(String packName, String fileName) {
		packages.put(packName, fileName);
	}

	/**
	 * @return the libs
	 */
	public Map<String, ImportLib> getLibs() {
		return libs;
	}

	/**
	 * @return the packages
	 */
	public Map<String, Object> getPackages() {
		return packages;
	}

	/**
	 * @return the paras
	 */
	public Map<String, String> getParas() {
		return paras;
	}

}
