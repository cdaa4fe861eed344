/*
 * Loads CTL applications from the /ctl test resources and runs their transactions, each in a fresh
 * message scope. setUp builds an app DynObject over a ServerImpl rooted in a temporary folder,
 * registers the put and ret atoms and the CTL parser, and enters the context. run() enters a
 * nested scope per message, seeds the message state, runs the code and returns the ETF. The tests
 * then check the result nodes, the trace file written under the server root, Do error handling,
 * Switch and Foreach.
 */
package mirevel.engine.ctl;

import static org.junit.Assert.*;

import com.google.common.base.Supplier;
import com.google.common.collect.Lists;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Callable;

import javax.inject.Named;

import org.dom4j.Element;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import mirevel.IParser;
import mirevel.atom.AtomFactory;
import mirevel.context.Context;
import mirevel.core.DynObject;
import mirevel.core.Stage;
import mirevel.core.impl.ServerImpl;
import mirevel.engine.TpelModule;
import mirevel.engine.context.*;
import mirevel.engine.handler.TranHandler;
import mirevel.engine.parser.TpelParser;
import mirevel.engine.tags.action.Do;
import mirevel.engine.tags.action.Para;
import mirevel.engine.tags.container.CTLApplication;
import mirevel.engine.tags.control.*;
import mirevel.exception.TdParseException;
import mirevel.expr.Exp;
import mirevel.log.Loggers;
import mirevel.util.ResourceLocator;

/**
 * Loads CTL files as TpelCTLModule does and runs their transactions on messages.
 */
public class CtlTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	/**
	 * The server root is the temporary folder, which is where the trace file read in
	 * runsTransactions is written.
	 */
	private DynObject app;
	private TpelParser parser;

	/** Sees the transaction events: START sets EV to S, END appends E. */
	public static class Ev extends TranHandler {
		/**
		 * START runs before END, so a transaction that sees both events leaves EV as "SE".
		 */
		protected void handleTranStart() {
			Etf.setChildValue("EV", "S");
		}

		protected void handleTranEnd() {
			Etf.setChildValue("EV", Etf.getChildValue("EV") + "E");
		}
	}

	/** A class atom: sets node name to value (a Supplier, evaluated at call time). */
	public static class Put implements Callable<Integer> {
		private String name;
		private Supplier<String> value;

		public void setName(String name) {
			this.name = name;
		}

		public void setValue(Supplier<String> value) {
			this.value = value;
		}

		/**
		 * The supplier is read only now, so the value reflects the message at call time.
		 */
		public Integer call() {
			Msg.set(name, value.get());
			return 0;
		}
	}

	@Named("ret")
	public static int ret(@Named("code") String code) {
		return Integer.parseInt(code);
	}

	@Before
	public void setUp() throws Exception {
		app = new DynObject(new ServerImpl(new ResourceLocator(tmp.getRoot().getPath()), Stage.PRODUCTION));
		// CTL files are read from the /ctl folder on the test class path, not from the server
		// root.
		ResourceLocator loc = new ResourceLocator(new File(getClass().getResource("/ctl").toURI()).getPath());
		app.setInstance(ResourceLocator.class, loc);
		// The atoms are registered under the names pub.put and pub.ret, which the CTL files and Do
		// tags call.
		app.putInstance(IAtomFunction.class, "pub.put", AtomFactory.classToAtom(Put.class, null));
		app.putInstance(IAtomFunction.class, "pub.ret", AtomFactory.methodToAtom(getClass().getMethod("ret", String.class)));
		Context.enter(app);
		Context.getPrototype().putInstance(IParser.class, CTLApplication.class,
				TpelModule.ctlParserBuilder().build(getClass().getClassLoader()));
		parser = new TpelParser(loc, Loggers.consoleLogger("load", "ERROR"));
	}

	@After
	public void tearDown() {
		Context.exit();
	}

	/** Runs r in a new message scope on xml, as StandardChannel.runWithMsg does; returns the ETF. */
	private Element run(String xml, Runnable r) {
		// Each call enters its own scope on app, and the finally block exits it, so message state
		// never carries from one run to the next.
		Context.enter(app);
		try {
			Context.seed(MsgContext.class, new MsgContext("m1", "app", "ch", System.currentTimeMillis()));
			Attr.BEGIN();
			Var.BEGIN();
			Exp.BEGIN();
			Log.seed(Loggers.consoleLogger("m1", "ERROR"));
			Etf.push(xml);
			r.run();
			// The ETF is taken before the scope is exited.
			return Etf.peek();
		} finally {
			Context.exit();
		}
	}

	private static String vals(Element e, String names) {
		List<String> l = Lists.newArrayList();
		for (String n : names.split(","))
			l.add(e.elementText(n));
		// A missing element gives null, which String.join writes as "null".
		return String.join(",", l);
	}

	@Test
	public void runsTransactions() throws Exception {
		CTLApplication ctl = parser.createSupplier(CTLApplication.class, "app.xml", Stage.PRODUCTION).get();
		String[] want = { "a,1,null,13,7,1!", "b,2,1,23,14,2!", "c,null,1,33,21,3!" };
		for (int x = 1; x <= 3; x++) {
			// X goes from 1 to 3, and each run is checked against want[x - 1] plus fields that are
			// the same every time.
			Element e = run("<ROOT><X>" + x + "</X><R/><R/><R/><D1/><D2/></ROOT>", ctl.getTrans().get("T1")::run);
			assertEquals(want[x - 1] + ",3,6,e,1,-1,v,1,1,SE,null,null",
					vals(e, "I,S,D,L,O,P,W,F,E,C,RC,K,B,A,EV,D1,D2"));
			// Only the first of the three R nodes gets a V value.
			assertEquals("0", e.elements("R").get(0).elementText("V"));
			assertNull(e.elements("R").get(1).elementText("V"));
		}
		assertEquals("1,null,1", vals(run("<ROOT/>", ctl.getTrans().get("T2")::run), "M,B,A"));
		// T0's EV is null, so the transaction handler did not run for it.
		assertEquals("E,1000,null", vals(run("<ROOT/>", ctl.getTrans().get("T0")::run), "MsgTyp,RspCod,EV"));
		assertEquals("E,E5,five,null,1,SE", vals(run("<ROOT/>", ctl.getTrans().get("T3")::run), "MsgTyp,RspCod,RspMsg,Z,A,EV"));
		Element e = run("<ROOT/>", ctl.getTrans().get("T4")::run);
		assertEquals("E,9999,S", vals(e, "MsgTyp,RspCod,EV"));
		assertTrue(e.elementText("RspMsg").startsWith("[Function]"));
		// TdTxntrcInterceptor: one line per transaction run, header and dashes only in a new file
		String day = new SimpleDateFormat("yyyyMM/dd").format(new Date());
		// The folder pattern gives a month folder and then a day folder, and the file is read from
		// today's folder.
		List<String> trc = Files.readAllLines(new File(tmp.getRoot(), "trc/app/" + day + "/t.trc").toPath());
		// Each line is nine characters: the transaction code padded to four, then the response
		// code padded to five. The header and dash lines appear once because the file is new.
		assertEquals(Lists.newArrayList("CODERSP  ", "---------", "T1       ", "T1       ", "T1       ",
				"T2       ", "T3  E5   ", "T4  9999 "), trc);
		// a failed function call leaves no entry on the function stack
		e = run("<ROOT><X>1</X></ROOT>", () -> {
			ctl.getTrans().get("T4").run();
			ctl.getTrans().get("T1").run();
		});
		assertEquals("7", e.elementText("O"));
	}

	@Test(expected = TdParseException.class)
	public void unknownMacroFailsTheLoad() {
		parser.parseFile(CTLApplication.class, "bad.xml", false);
	}

	@Test
	public void doErrorPaths() throws Exception {
		final Do fails = new Do(), returns = new Do();
		Para p = new Para();
		p.setName("code");
		p.setValue("x");
		fails.setFunc("ret");
		fails.addPara(p);
		// loadAfter runs after the paras are added, so the Do has its parameters when it is
		// prepared.
		fails.loadAfter();
		// without error="ignore" the atom's own exception goes on
		try {
			run("<ROOT/>", fails);
			fail();
		} catch (NumberFormatException expected) {
		}
		// a return thrown by an <error> passes error="ignore"
		returns.setFunc("ret");
		returns.setError("ignore");
		p = new Para();
		p.setName("code");
		p.setValue("5");
		returns.addPara(p);
		// The fully qualified name keeps this tag class apart from java.lang.Error.
		returns.addError(new mirevel.engine.tags.control.Error());
		returns.loadAfter();
		try {
			run("<ROOT/>", returns);
			fail();
		} catch (TdReturnException expected) {
		}
		// a missing required para of a method atom is a load error
		Err.enter();
		// An empty para list leaves code unset. The atom records a load error in the Err scope
		// instead of throwing.
		AtomFactory.methodToAtom(getClass().getMethod("ret", String.class)).get(Lists.<Para>newArrayList());
		assertTrue(Err.hasErrors());
		Err.exit();
	}

	@Test
	public void switchRunsEveryMatchingCaseThenDefault() {
		Switch s = new Switch();
		s.setExpr("X");
		final StringBuilder sb = new StringBuilder();
		// With X = 1, both cases with value "1" run, in order, and then the default runs, which
		// gives "11d".
		for (final String v : new String[] { "1", "2", "1" }) {
			Case c = new Case();
			c.setValue(v);
			c.addChild(() -> sb.append(v));
			s.addCase(c);
		}
		Default d = new Default();
		d.addChild(() -> sb.append("d"));
		s.setDefault(d);
		run("<ROOT><X>1</X></ROOT>", s);
		assertEquals("11d", sb.toString());
	}

	@Test(expected = RuntimeException.class)
	public void foreachWithoutSourceFails() {
		// A Foreach given neither an expression nor a node name throws when it runs.
		run("<ROOT/>", new Foreach());
	}
}
