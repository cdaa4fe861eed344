package mirevel;

import com.google.common.base.Throwables;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.dom4j.DocumentHelper;
import org.dom4j.Element;

import mirevel.annotations.Tag;

/**
 * Writes objects as XML through a writer object: the writer's methods take one object each and
 * call ATTR and WRITEALL, which work on the element being written.
 */
public class ToXML {

	/**
	 * Thread-local so nested writes on one thread see their own writer and element; each call puts
	 * the outer ones back.
	 */
	private static final ThreadLocal<Object> WRITER = new ThreadLocal<Object>();
	private static final ThreadLocal<Element> CURRENT = new ThreadLocal<Element>();

	/**
	 * Runs the writer's one-argument method for obj with a new element named root as the element
	 * being written, and returns that element.
	 */
	public static Element write(String root, Object writer, Object obj) {
		Object oldWriter = WRITER.get();
		WRITER.set(writer);
		try {
			Element element = DocumentHelper.createElement(root);
			// Any public one-argument method accepting obj is used, tagged or not; getMethods
			// order is unspecified, so with several matches the pick is not fixed.
			run(findMethod(writer, obj, false), obj, element);
			return element;
		} finally {
			// Restored, not cleared, so a write called from inside a writer method keeps the outer
			// writer.
			WRITER.set(oldWriter);
		}
	}

	/**
	 * Adds an attribute to the element being written; a null value adds none.
	 */
	public static void ATTR(String name, String value) {
		// Only valid inside a writer method run by write or WRITEALL; elsewhere there is no
		// current element.
		CURRENT.get().addAttribute(name, value);
	}

	/**
	 * Writes each object into a child element named by the @Tag of the writer's method for its
	 * class; objects the writer has no @Tag method for are left out.
	 */
	public static void WRITEALL(Iterable<?> objects) {
		Element parent = CURRENT.get();
		for (Object obj : objects) {
			Method m = findMethod(WRITER.get(), obj, true);
			if (m != null) {
				// The child is added before the writer fills it, so children keep the order of
				// objects.
				run(m, obj, parent.addElement(m.getAnnotation(Tag.class).value()));
			}
		}
	}

	private static Method findMethod(Object writer, Object obj, boolean tagged) {
		for (Method m : writer.getClass().getMethods()) {
			// Methods declared on Object are skipped so equals(Object), which accepts anything,
			// never matches.
			if (m.getDeclaringClass() != Object.class && m.getParameterTypes().length == 1
					&& m.getParameterTypes()[0].isInstance(obj) && (!tagged || m.isAnnotationPresent(Tag.class))) {
				return m;
			}
		}
		return null;
	}

	private static void run(Method m, Object obj, Element element) {
		Element old = CURRENT.get();
		CURRENT.set(element);
		try {
			m.invoke(WRITER.get(), obj);
		} catch (InvocationTargetException e) {
			// Unwraps the reflective wrapper so the writer's own exception reaches the caller.
			throw Throwables.propagate(e.getCause());
		} catch (IllegalAccessException e) {
			throw Throwables.propagate(e);
		} finally {
			// Restores the outer element even when the writer throws.
			CURRENT.set(old);
		}
	}
}
