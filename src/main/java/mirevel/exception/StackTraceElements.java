package mirevel.exception;

import com.google.common.collect.Lists;

import java.util.List;

/**
 * Stack trace helpers.
 */
public final class StackTraceElements {
	private StackTraceElements() {
	}

	/**
	 * Drops the frames of reflection and of the XML parser from t and its causes, so a cached
	 * parse failure shows the project's own frames.
	 */
	public static void filterStackTrace(Throwable t) {
		// Throwable.getCause already hides a self-cause; this check covers overrides that return
		// the throwable itself.
		for (Throwable c = t; c != null; c = c.getCause() == c ? null : c.getCause()) {
			List<StackTraceElement> kept = Lists.newArrayList();
			for (StackTraceElement e : c.getStackTrace()) {
				String cls = e.getClassName();
				if (!cls.startsWith("java.lang.reflect.") && !cls.startsWith("jdk.internal.")
						&& !cls.startsWith("sun.reflect.") && !cls.startsWith("org.apache.commons.digester.")
						&& !cls.startsWith("com.sun.org.apache.xerces.")) {
					kept.add(e);
				}
			}
			// Changes the throwables in place, so the frames are gone for every later print.
			c.setStackTrace(kept.toArray(new StackTraceElement[kept.size()]));
		}
	}
}
