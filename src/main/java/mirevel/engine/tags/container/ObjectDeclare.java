package mirevel.engine.tags.container;

import com.google.common.collect.Maps;

import java.util.Map;

/**
 * <declare obj="xxx" id="ooo">
        <para key="ip" value="203.0.113.10"/>
 * </declare>
 */
public class ObjectDeclare {
	private String className;
	/**
	 * Created lazily, so getParas returns null until the first parameter; a repeated key keeps the
	 * last value.
	 */
	private Map<String, String> paras;

	public void addPara(String key, String value) {
		if (paras == null) {
			paras = Maps.newHashMap();
		}
		paras.put(key, value);
	}

	public void setClassName(String className) {
		this.className = className;
	}

	/**
	 * @return the className
	 */
	public String getClassName() {
		return className;
	}

	/**
	 * @return the paras
	 */
	public Map<String, String> getParas() {
		return paras;
	}

}
