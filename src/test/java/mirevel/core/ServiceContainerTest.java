/*
 * Checks that ServiceContainer passes init, start and stop to the components it registers, and how
 * DynObjectInjector fills @Inject fields from a DynObject chain. Part records its lifecycle calls
 * in the shared calls list.
 */
package mirevel.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;

import java.util.List;

import javax.inject.Inject;
import javax.inject.Named;

import org.junit.Test;

import mirevel.core.impl.ServiceContainer;
import mirevel.dsl.injector.DynObjectInjector;

public class ServiceContainerTest {
	/**
	 * Static and shared, so the lifecycle test clears it first.
	 */
	static final List<String> calls = Lists.newArrayList();

	public static class Part {
		final String id;

		Part(String id) {
			this.id = id;
		}

		public void init() {
			calls.add("init " + id);
		}

		public void start() {
			calls.add("start " + id);
		}

		public void stop() {
			calls.add("stop " + id);
		}
	}

	public static class Dep {
	}

	public static class Base {
		@Inject
		@Named("k")
		String keyed;
		@Inject
		@Named("n")
		Object named;
	}

	public static class Target extends Base {
		@Inject
		Dep dep;
		@Inject
		String absent = "kept";
	}

	@Test
	public void passesLifecycleToComponentsStoppingInReverse() throws Exception {
		calls.clear();
		ServiceContainer c = new ServiceContainer("c");
		c.configEvent(new Part("a"));
		// A plain Object has no lifecycle methods, and it adds no entries to calls.
		c.configEvent(new Object());
		c.configEvent(new Part("b"));
		c.init();
		c.start();
		c.stop();
		// init and start follow registration order, while stop runs in reverse, b before a.
		assertEquals(ImmutableList.of("init a", "init b", "start a", "start b", "stop b", "stop a"),
				calls);
	}

	/** Fields of the class and its superclass, by type, by @Named key, then by name. */
	@Test
	public void injectsFromTheChain() {
		DynObject parent = new DynObject();
		// "K" is stored under both the String type and the key "k". The 7 is stored under the name
		// "n" only.
		parent.putInstance(String.class, "k", "K");
		parent.putInstance("n", 7);
		DynObject source = new DynObject(parent);
		Target t = new Target();
		new DynObjectInjector(source).inject(t);
		assertEquals("K", t.keyed);
		assertEquals(7, t.named);
		// Dep is put nowhere, yet the chain returns the same instance that was injected, so it is
		// created once and kept.
		assertSame(source.getInstance(Dep.class), t.dep);
		assertEquals("kept", t.absent);
	}
}
