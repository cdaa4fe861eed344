package mirevel.dsl.injector;

import com.google.common.base.Throwables;

import java.lang.reflect.Field;

import javax.inject.Inject;
import javax.inject.Named;

import mirevel.Injector;
import mirevel.core.DynObject;

/**
 * Fills the @Inject fields of an object (superclasses too) from a DynObject: by field type, or
 * with @Named by type and key, then by name.
 */
public class DynObjectInjector implements Injector {
	private final DynObject source;

	public DynObjectInjector(DynObject source) {
		this.source = source;
	}

	/**
	 * A field for which the source holds nothing keeps its value.
	 */
	@Override
	public void inject(Object target) {
		// Walks up to Object so inherited @Inject fields are filled; declared fields include
		// private ones.
		for (Class<?> c = target.getClass(); c != Object.class; c = c.getSuperclass()) {
			for (Field f : c.getDeclaredFields()) {
				if (!f.isAnnotationPresent(Inject.class)) {
					continue;
				}
				Named named = f.getAnnotation(Named.class);
				// getInstance by type alone may create a concrete type and keep it in source.
				Object value = named == null ? source.getInstance(f.getType())
						: source.getInstance(f.getType(), named.value());
				// Only @Named fields fall back to the plain name.
				if (value == null && named != null) {
					value = source.getInstance(named.value());
				}
				if (value != null) {
					try {
						f.setAccessible(true);
						f.set(target, value);
					} catch (IllegalAccessException e) {
						throw Throwables.propagate(e);
					}
				}
			}
		}
	}
}
