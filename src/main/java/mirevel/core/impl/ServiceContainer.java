package mirevel.core.impl;

import com.google.common.base.Throwables;
import com.google.common.collect.Lists;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;

import mirevel.core.DynObject;
import mirevel.log.ILog;

/**
 * A named container with a logger and an init/start/stop lifecycle that it passes on to the
 * components registered with configEvent. It is its own ServiceContainer instance.
 */
public class ServiceContainer extends DynObject {
	protected String name;
	protected ILog logger;
	private String desc;
	private final List<Object> components = Lists.newArrayList();

	public ServiceContainer(String name) {
		this.name = name;
		// Components can find their container by type.
		setInstance(ServiceContainer.class, this);
	}

	public String getName() {
		return name;
	}

	public void setLogger(ILog logger) {
		this.logger = logger;
	}

	public String getDesc() {
		return desc;
	}

	public void setDesc(String desc) {
		this.desc = desc;
	}

	/**
	 * The component gets this container's init, start and stop calls (its public no-argument
	 * methods of those names, if it has them).
	 */
	public void configEvent(Object component) {
		components.add(component);
	}

	public void init() throws Exception {
		fire("init", components);
	}

	/**
	 * start declares no checked exception, so one from a component is rethrown unchecked.
	 */
	public void start() {
		try {
			fire("start", components);
		} catch (Exception e) {
			throw Throwables.propagate(e);
		}
	}

	/**
	 * Stops the components in reverse order of registration.
	 */
	public void stop() {
		try {
			// Reverse order, so a component stops before the ones registered ahead of it.
			fire("stop", Lists.reverse(components));
		} catch (Exception e) {
			throw Throwables.propagate(e);
		}
	}

	private static void fire(String event, List<Object> targets) throws Exception {
		for (Object target : targets) {
			Method m;
			try {
				// Only public no-argument methods, inherited ones too; a component without one is
				// skipped.
				m = target.getClass().getMethod(event);
			} catch (NoSuchMethodException e) {
				continue;
			}
			try {
				m.invoke(target);
			} catch (InvocationTargetException e) {
				// The first failure ends the event: later components don't get it.
				Throwables.throwIfInstanceOf(e.getCause(), Exception.class);
				throw Throwables.propagate(e.getCause());
			}
		}
	}
}
