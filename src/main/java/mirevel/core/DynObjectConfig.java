package mirevel.core;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.lang.annotation.Annotation;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;
import java.util.Map;

import mirevel.annotations.AfterConfig;
import mirevel.annotations.BeforeConfig;
import mirevel.annotations.Config;
import mirevel.context.Context;
import mirevel.core.module.PluginLoader;
import mirevel.engine.context.Err;
import mirevel.exception.ErrorsException;
import mirevel.extention.ExtentionPoints;
import mirevel.log.ILog;

/**
 * Configures a DynObject with module classes: creates the modules inside the target's context,
 * then calls their annotated methods phase by phase, giving each parameter by its type.
 */
public class DynObjectConfig {
	/**
	 * Each phase runs for all modules before the next starts; extension points are defined after
	 * BeforeConfig and before Config.
	 */
	private static final List<Class<? extends Annotation>> PHASES = ImmutableList.of(
			BeforeConfig.class, ExtentionPoints.DefineExtentionPoint.class, Config.class,
			AfterConfig.class, ExtentionPoints.AfterConfigExtentionPoint.class);

	private final Object[] moduleClasses;
	private final List<Object> modules = Lists.newArrayList();
	private final Map<String, List<Object>> extentions = Maps.newHashMap();
	/**
	 * Both share one map, so lists defined through the loader are seen by the extension points.
	 */
	private final PluginLoader pluginLoader = new PluginLoader(extentions);
	private final ExtentionPoints extentionPoints = new ExtentionPoints(extentions);
	private ILog log;

	private DynObjectConfig(Object[] moduleClasses) {
		this.moduleClasses = moduleClasses;
	}

	/**
	 * modules are module classes, configured in the given order.
	 */
	public static DynObjectConfig configure(Object... modules) {
		return new DynObjectConfig(modules);
	}

	/**
	 * Runs the configuration in a context entered on target. A failing module or method is logged
	 * and recorded, the others go on; every error recorded with Err comes back as one
	 * ErrorsException at the end.
	 */
	public void config(ILog log, DynObject target) throws ErrorsException {
		this.log = log;
		// Parameters are read through target's chain; anything set through Context while
		// configuring stays in this scope and is dropped at exit.
		Context.enter(target);
		// Lets CallAnnotatedMethod, run from a module method on this thread, find this
		// configuration.
		Context.seed(DynObjectConfig.class, this);
		Err.enter();
		try {
			for (Object c : moduleClasses) {
				try {
					// A module needs a public no-argument constructor; one that fails is left out
					// of every phase.
					modules.add(((Class<?>) c).getConstructor().newInstance());
				} catch (Exception e) {
					fail(e, ((Class<?>) c).getName());
				}
			}
			// Phases run even after failures, so one failing module doesn't hide the errors of the
			// rest.
			for (Class<? extends Annotation> phase : PHASES) {
				call(phase);
			}
			if (Err.hasErrors()) {
				throw Err.toException();
			}
		} finally {
			// Both are undone even when something other than an Exception escapes.
			Err.exit();
			Context.exit();
		}
	}

	/**
	 * Calls every method carrying annotation of the modules of the configuration running on
	 * this thread; failures are recorded like those of the phases.
	 */
	public static void CallAnnotatedMethod(Class<? extends Annotation> annotation) {
		Context.getInstance(DynObjectConfig.class).call(annotation);
	}

	private void call(Class<? extends Annotation> annotation) {
		for (Object module : modules) {
			// getMethods order is unspecified, so one module's methods in a phase must not rely on
			// each other's order.
			for (Method m : module.getClass().getMethods()) {
				if (!m.isAnnotationPresent(annotation)) {
					continue;
				}
				Class<?>[] types = m.getParameterTypes();
				Object[] args = new Object[types.length];
				for (int i = 0; i < types.length; i++) {
					args[i] = argument(types[i]);
				}
				try {
					// A failing method stops only itself; the other methods and modules in the
					// phase still run.
					m.invoke(module, args);
				} catch (Exception e) {
					fail(e, module.getClass().getName() + "." + m.getName());
				}
			}
		}
	}

	private Object argument(Class<?> type) {
		if (type == ILog.class) {
			return log;
		}
		if (type == PluginLoader.class) {
			return pluginLoader;
		}
		if (type == ExtentionPoints.class) {
			return extentionPoints;
		}
		// Any other type comes from the chain through lookup: nothing is created, and a type not
		// held arrives as null.
		return Context.getInstance(type);
	}

	private void fail(Exception e, String where) {
		// Reports the module method's own exception rather than the reflective wrapper.
		Throwable cause = e instanceof InvocationTargetException ? e.getCause() : e;
		log.error(cause, "Configuring %s failed", where);
		Err.addError("Configuring %s failed: %s", where, cause);
	}
}
