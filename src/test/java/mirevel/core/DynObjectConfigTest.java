/*
 * Checks how DynObjectConfig runs annotated phase methods over several module classes, and how a
 * StandardChannel is configured standalone or inside a ServiceContainer. Rec and Rec2 record each
 * phase call in the shared calls list. Bad fails in several phases to show that errors are
 * gathered rather than stopping the run. Each test also checks that no context prototype is left
 * entered afterwards.
 */
package mirevel.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.google.common.base.Charsets;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.google.common.io.Files;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import mirevel.IParser;
import mirevel.annotations.AfterConfig;
import mirevel.annotations.BeforeConfig;
import mirevel.annotations.Config;
import mirevel.context.Context;
import mirevel.core.impl.ServiceContainer;
import mirevel.core.module.PluginLoader;
import mirevel.engine.StandardChannel;
import mirevel.engine.context.Err;
import mirevel.engine.context.Etf;
import mirevel.engine.context.Msg;
import mirevel.engine.parser.TpelParser;
import mirevel.engine.tags.container.ITFChannel;
import mirevel.exception.ErrorsException;
import mirevel.extention.ExtentionPoints;
import mirevel.extention.ExtentionPoints.AfterConfigExtentionPoint;
import mirevel.extention.ExtentionPoints.DefineExtentionPoint;
import mirevel.interceptor.InterceptorFactory;
import mirevel.log.ILog;
import mirevel.log.Loggers;
import mirevel.util.ResourceLocator;

public class DynObjectConfigTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * The list is shared by all module instances and every test, so each test that reads it clears
	 * it first.
	 */
	static final List<String> calls = Lists.newArrayList();

	/** Records each phase call with its parameters. */
	public static class Rec {
		@AfterConfigExtentionPoint
		public void read(ExtentionPoints points) {
			// The extension "x" is defined in the define phase and nothing adds to it, so this
			// records "[]" in the phase test.
			calls.add(name() + ".read" + points.getExtention("x"));
		}

		@AfterConfig
		public void after() {
			calls.add(name() + ".after");
		}

		@Config
		public void config(ILog log, Stage stage) {
			calls.add(name() + ".config " + log.getClass().getSimpleName() + " " + stage);
		}

		@DefineExtentionPoint
		public void define(PluginLoader loader) {
			loader.defineListExtention("x", String.class);
			calls.add(name() + ".define");
		}

		@BeforeConfig
		public void before() {
			calls.add(name() + ".before");
		}

		/**
		 * The runtime class name is used, so methods that Rec2 inherits record "Rec2" and the two
		 * modules can be told apart.
		 */
		String name() {
			return getClass().getSimpleName();
		}
	}

	/**
	 * Rec2 declares nothing of its own, which shows that annotated methods inherited from a
	 * superclass are still found and called.
	 */
	public static class Rec2 extends Rec {
	}

	/**
	 * Every phase of this module misbehaves except after, which checks that later phases still run
	 * once earlier ones have failed.
	 */
	public static class Bad {
		@BeforeConfig
		public void fail() {
			throw new IllegalStateException("boom");
		}

		@Config
		public void config(ExtentionPoints points) {
			Err.addError("bad %s", "config");
			points.getExtention("undefined");
		}

		@AfterConfig
		public void after() {
			calls.add("after ran");
		}
	}

	/** The standalone channel start: the ITF module's rules join the parser through CallAnnotatedMethod. */
	@Test
	public void configuresStandaloneChannel() throws Exception {
		Files.asCharSink(new File(tmp.getRoot(), "ch.xml"), Charsets.UTF_8).write("<channel desc='t'/>");
		String dir = System.getProperty("user.dir");
		// createInstance resolves ch.xml against user.dir, so it is pointed at the temporary
		// folder and restored in the finally block even if creation fails.
		System.setProperty("user.dir", tmp.getRoot().getPath());
		StandardChannel ch;
		try {
			// The arguments are the channel name, the channel file, the stage and a
			// comma-separated list of module classes.
			ch = StandardChannel.createInstance(new String[] { "CH", "ch.xml", "TOOL",
					"mirevel.engine.tpel.TpelChannelModule,mirevel.engine.tpel.TpelITFModule,"
							+ "mirevel.engine.module.MsgLoggerFactoryModule,mirevel.engine.TpelModule" });
		} finally {
			System.setProperty("user.dir", dir);
		}
		// The ITF module registers a parser for ITFChannel. Parsing a transaction that has pack
		// and unpack proves its rules reached the parser.
		IParser<?> parser = ch.getInstance(IParser.class, ITFChannel.class);
		ITFChannel itf = (ITFChannel) parser.parse(new ByteArrayInputStream(
				"<channel><transaction code='T1'><pack/><unpack/></transaction></channel>".getBytes()));
		assertTrue(itf.hasPacker("T1") && itf.hasUnpacker("T1"));
		assertNotNull(ch.getInstance(TpelParser.class));
		// No listeners are configured, and the lookup yields an empty list rather than null.
		assertEquals(ImmutableList.of(), ch.getInstance("listeners"));
		assertNull(Context.getPrototype());
	}

	@Test
	public void runsPhasesInOrderOverModules() throws Exception {
		calls.clear();
		DynObject target = new DynObject(new DynObject());
		target.getPrototype().setInstance(Stage.class, Stage.TOOL);
		ILog log = Loggers.consoleLogger("t", "ERROR");
		// Each phase runs over all modules in the given order before the next phase starts. The
		// order is before, define, config, after, then the extension-point read.
		DynObjectConfig.configure(Rec.class, Rec2.class).config(log, target);
		// The config phase receives the logger passed in and the Stage set on the prototype, which
		// is TOOL here.
		String c = " " + log.getClass().getSimpleName() + " TOOL";
		assertEquals(ImmutableList.of("Rec.before", "Rec2.before", "Rec.define", "Rec2.define",
				"Rec.config" + c, "Rec2.config" + c, "Rec.after", "Rec2.after", "Rec.read[]",
				"Rec2.read[]"), calls);
	}

	@Test
	public void collectsErrorsIntoOneException() {
		calls.clear();
		try {
			DynObjectConfig.configure(Bad.class).config(Loggers.consoleLogger("t", "ERROR"),
					new DynObject());
			throw new AssertionError("no exception");
		} catch (ErrorsException e) {
			// Bad's before throws, its config adds an error, and it reads an undefined extension.
			// The test expects these as three errors in one ErrorsException. The message is passed
			// as the assertion text so a wrong count shows which errors were seen.
			assertEquals(e.getMessage(), 3, e.getErrors().size());
		}
		// The after phase still ran despite the earlier failures.
		assertEquals(ImmutableList.of("after ran"), calls);
		assertNull(Context.getPrototype());
	}

	/** A channel inside an app: values come down the chain, the message runs in its own scope. */
	@Test
	public void channelInAppRunsMessage() throws Exception {
		Files.asCharSink(new File(tmp.getRoot(), "ch.xml"), Charsets.UTF_8).write("<channel/>");
		DynObject server = new DynObject();
		ResourceLocator locator = new ResourceLocator(tmp.getRoot().getPath());
		server.setInstance(ResourceLocator.class, locator);
		ServiceContainer app = new ServiceContainer("APP");
		app.setPrototype(server);
		app.setInstance(Stage.class, Stage.TOOL);
		StandardChannel ch = new StandardChannel(app, "CH", "ch.xml");
		ch.config();
		// An array is used so the lambda, which can only capture effectively final locals, can
		// hand its results back.
		final Object[] seen = new Object[5];
		// createRunner wraps the runnable in a message scope, and run() executes it on this
		// thread.
		ch.createRunner(() -> {
			seen[0] = Msg.getMessageId() + " " + Msg.getAppName();
			seen[1] = Context.getInstance(ResourceLocator.class);
			seen[2] = Etf.peek();
			// createCopy and withContext carry the message scope into the new thread. The asserts
			// expect the same ETF object and message id there.
			Thread t = new Thread(Context.withContext(Context.createCopy(), () -> {
				seen[3] = Etf.peek();
				seen[4] = Msg.getMessageId();
			}));
			t.start();
			try {
				t.join();
			} catch (InterruptedException e) {
				throw new IllegalStateException(e);
			}
		}).run();
		// The first message id is the channel name followed by a 13-digit counter starting at 1.
		// The app name comes from the container.
		assertEquals("CH0000000000001 APP", seen[0]);
		// ResourceLocator was set only on the server two levels up, so this shows lookups walk the
		// prototype chain.
		assertSame(locator, seen[1]);
		assertSame(seen[2], seen[3]);
		assertEquals("CH0000000000001", seen[4]);
		assertNull(Context.getPrototype());
		// Two lookups return the same InterceptorFactory, so it is held once per channel rather
		// than rebuilt on each request.
		assertSame(ch.getInstance(InterceptorFactory.class), ch.getInstance(InterceptorFactory.class));
	}
}
