/*
 * Keeps at most one object per class key, in insertion order; setInstance returns the object it
 * replaced for that key, or null.
 */
package mirevel.engine;

import com.google.common.collect.Maps;

import java.util.Map;

public class HasProperties {
	protected Map<Class, Object> properties=Maps.newLinkedHashMap();//存放属性
	
	public <T> T setInstance(Class<T> clazz,T instance){
		return (T) properties.put(clazz, instance);
    }
	
	public <T> T getInstance(Class<T> clazz){
		return (T) properties.get(clazz);
    }
	public Map<Class, Object> getProperties()
	{
		return properties;
	}
}
