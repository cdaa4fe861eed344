/*
 * Parses ITF channel files and runs their pack and unpack, either directly or through do atoms.
 * The setup enters a context, lets TpelITFModule add its rules to an ITF parser builder before
 * building it, and registers that parser, a TpelParser over src/test/resources/itf, and the pack
 * and unpack atoms. It then seeds the message scope with a DEBUG logger and a ROOT ETF, and the
 * tests check message nodes, output bytes and the error messages.
 */
package mirevel.engine.itf;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import mirevel.IParser;
import mirevel.atom.AtomFactory;
import mirevel.context.Context;
import mirevel.core.DynObject;
import mirevel.engine.TpelModule;
import mirevel.engine.context.Attr;
import mirevel.engine.context.BS;
import mirevel.engine.context.Err;
import mirevel.engine.context.Etf;
import mirevel.engine.context.IAtomFunction;
import mirevel.engine.context.Log;
import mirevel.engine.context.Msg;
import mirevel.engine.context.MsgContext;
import mirevel.engine.context.Var;
import mirevel.engine.parser.TpelParser;
import mirevel.engine.tags.action.Do;
import mirevel.engine.tags.action.Para;
import mirevel.engine.tags.container.ITFChannel;
import mirevel.engine.tpel.TpelITFModule;
import mirevel.expr.Exp;
import mirevel.log.ILog;
import mirevel.log.Loggers;
import mirevel.log.TdLogger;
import mirevel.log.TdLoggerLevel;
import mirevel.parser.DigestParserBuilder;
import mirevel.util.ResourceLocator;

/**
 * Parses ITF files as the app and channel modules do and runs them in a message scope.
 */
public class ItfTest {
	/**
	 * A single DynObject serves as the context for every lookup and registration in the test.
	 */
	private final DynObject obj = new DynObject();

	@Before
	public void enter() {
		Context.enter(obj);
		ILog log = Loggers.consoleLogger("M1", "DEBUG");
		DigestParserBuilder b = TpelModule.itfParseBuilder();
		// The builder must sit in the context before configITFParser runs, since that is where the
		// module finds it, and it is built only afterwards.
		Context.setInstance(DigestParserBuilder.class, b);
		new TpelITFModule().configITFParser();
		obj.putInstance(IParser.class, ITFChannel.class, b.build());
		// The path is relative, so the tests expect to run from the project folder.
		obj.setInstance(TpelParser.class, new TpelParser(new ResourceLocator("src/test/resources/itf"), log));
		obj.putInstance(IAtomFunction.class, "pub.pack", AtomFactory.classToAtom(mirevel.engine.Pack.class, null));
		obj.putInstance(IAtomFunction.class, "pub.unpack", AtomFactory.classToAtom(mirevel.engine.Unpack.class, null));
		Context.seed(MsgContext.class, new MsgContext("M1", "app", "ch", System.currentTimeMillis()));
		Attr.BEGIN();
		Var.BEGIN();
		Exp.BEGIN();
		Log.seed(log);
		Etf.push("<ROOT/>");
	}

	@After
	public void exit() {
		Context.exit();
	}

	@Test
	public void fixedLengthThroughChannelStreams() {
		ITFChannel ch = obj.getInstance(TpelParser.class).getSupplier(ITFChannel.class, "fix.xml").get();
		// unpack reads fields from the stream into ETF nodes, and trailing blanks are trimmed from
		// REST.
		ch.unpack("T1", new ByteArrayInputStream("05ALICEx#  tail ".getBytes()));
		assertEquals("ALICE", Msg.get("NAME"));
		assertEquals("#", Msg.get("SKIP"));
		assertEquals("tail", Msg.get("REST"));
		Msg.set("SUB/A", "1");
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ch.pack("T1", out);
		assertEquals("***ALICEta[0]000  #", out.toString());
		// The SUB/OUT node holds the packed bytes as a byte array.
		assertArrayEquals("  1".getBytes(), (byte[]) Msg.get("SUB/OUT"));
		try {
			// Packing transaction T2 fails with an error that contains "[MISSING]".
			ch.pack("T2", out);
			fail();
		} catch (RuntimeException e) {
			assertTrue(e.getMessage(), e.getMessage().contains("[MISSING]"));
		}
		try {
			// Input too short for T1's layout fails with a message that contains the Chinese word
			// for length.
			ch.unpack("T1", new ByteArrayInputStream("xxABCD".getBytes()));
			fail();
		} catch (IllegalStateException e) {
			assertTrue(e.getMessage(), e.getMessage().contains("长度"));
		}
	}

	@Test
	public void delimitedThroughDoAtoms() throws Exception {
		// The run leaves the context logger at INFO, though it was seeded at DEBUG, and lowers the
		// time left to at most 7000 ms.
		atom("unpack", "ITF", "deli.xml", "code", "D1", "source", "x|y,z", "dataType", "asc").run();
		assertEquals("y", Msg.get("B"));
		assertEquals("z", Msg.get("C"));
		assertEquals(TdLoggerLevel.INFO, ((TdLogger) Context.getInstance(ILog.class)).getLevel());
		assertTrue(Msg.leftTime() <= 7000);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// This pack call gives no destination, and its bytes land in the pushed BS output.
		BS.pushOutput(out);
		atom("pack", "ITF", "deli.xml", "code", "D1").run();
		assertEquals("x| y|<z>|", out.toString());
		try {
			// An unknown transaction code fails, and the error names that code.
			atom("pack", "ITF", "deli.xml", "code", "NOPE").run();
			fail();
		} catch (RuntimeException e) {
			assertTrue(e.getMessage(), e.getMessage().contains("NOPE"));
		}
	}

	@Test
	public void loadErrors() throws Exception {
		String itf = "<channel><transaction code='E'><unpack><item name='U' length='1' deli_asc='300'/></unpack>"
				+ "<pack cache='true' dest='D'><item name='A'/><item name='B' length='x'/></pack></transaction></channel>";
		Err.enter();
		// The errors are recorded in the Err scope instead of being thrown, so all of them can be
		// collected at once.
		obj.getInstance(IParser.class, ITFChannel.class).parse(new ByteArrayInputStream(itf.getBytes()));
		String errors = Err.toException().getErrors().toString();
		Err.exit();
		// Each marker stands for one bad attribute in the ITF text above, and every one must be
		// reported.
		for (String e : new String[] { "[deli_asc]", "[length][format]", "length=x", "[cache]" }) {
			assertTrue(errors, errors.contains(e));
		}
	}

	/** A do tag calling func with the given para names and values. */
	private static Do atom(String func, String... paras) {
		Do d = new Do();
		d.setFunc(func);
		// paras alternate name and value. An odd count makes paras[i + 1] throw
		// ArrayIndexOutOfBoundsException.
		for (int i = 0; i < paras.length; i += 2) {
			Para p = new Para();
			p.setName(paras[i]);
			p.setValue(paras[i + 1]);
			d.addPara(p);
		}
		// loadAfter runs only once all paras are added.
		d.loadAfter();
		return d;
	}
}
