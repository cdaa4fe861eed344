/*
 * Tests that the parser builders from TpelModule turn the XML resources under /parser into object
 * trees: a CTL application with its transactions, an ITF channel with its packs and unpacks, a
 * channel declaration and a package declaration. Each test runs inside a fresh Context and Err
 * scope, opened by enter and closed by exit. The parse helper builds a parser with the test class
 * loader, parses the resource and fails if Err recorded any error. The field helper reads private
 * fields by reflection, so the tests can check the links the parser set between objects.
 */
package mirevel.parser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.google.common.collect.ImmutableMap;

import mirevel.IParser;
import mirevel.context.Context;
import mirevel.core.DynObject;
import mirevel.engine.TpelModule;
import mirevel.engine.context.Err;
import mirevel.engine.context.IAtomFunction;
import mirevel.engine.handler.TranHandler;
import mirevel.engine.tags.Pack;
import mirevel.engine.tags.Unpack;
import mirevel.engine.tags.action.CodeTags;
import mirevel.engine.tags.action.Do;
import mirevel.engine.tags.action.Process;
import mirevel.engine.tags.container.CTLApplication;
import mirevel.engine.tags.container.CTLTransaction;
import mirevel.engine.tags.container.ChannelDeclare;
import mirevel.engine.tags.container.ITFChannel;
import mirevel.engine.tags.container.ITFTransaction;
import mirevel.engine.tags.container.ListenerConnectorDeclare;
import mirevel.engine.tags.container.PackageDeclare;
import mirevel.engine.tags.control.Else;
import mirevel.engine.tags.control.If;
import mirevel.engine.tpel.TpelITFModule;

public class ParserTest {

	/** A CTL interceptor whose tag comes from a <para>. */
	public static class Probe extends TranHandler {
		/**
		 * Package-private so ctlFileBecomesApplication can read it directly; it expects "t1" on
		 * the application's first interceptor.
		 */
		String tag;

		public void setTag(String tag) {
			this.tag = tag;
		}
	}

	/**
	 * Context.putInstance, peekInstance and setInstance need an open Context, and parse checks
	 * Err.hasErrors, so both scopes are opened before every test.
	 */
	@Before
	public void enter() {
		Context.enter(new DynObject());
		Err.enter();
	}

	@After
	public void exit() {
		// Closed in the reverse order of enter.
		Err.exit();
		Context.exit();
	}

	/**
	 * T is inferred from the caller's assignment, so a parse result of the wrong type fails there
	 * with a ClassCastException. Errors the parser records in Err instead of throwing are caught
	 * by the assertFalse.
	 */
	private <T> T parse(DigestParserBuilder builder, String file) throws Exception {
		IParser<T> parser = builder.build(getClass().getClassLoader());
		T result = parser.parse(getClass().getResourceAsStream("/parser/" + file));
		assertFalse(Err.hasErrors());
		return result;
	}

	private static Object field(Object o, String name) throws Exception {
		// getDeclaredField searches only the runtime class itself, not its superclasses, so a
		// field declared in a parent type gives NoSuchFieldException.
		java.lang.reflect.Field f = o.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(o);
	}

	@Test
	public void ctlFileBecomesApplication() throws Exception {
		// A one-element array lets the lambda write the count; -1 remains if the function is never
		// called.
		final int[] paras = { -1 };
		Context.putInstance(IAtomFunction.class, "pub.probe", (IAtomFunction) list -> {
			paras[0] = list.size();
			return () -> 0;
		});
		CTLApplication app = parse(TpelModule.ctlParserBuilder(), "app.xml");
		// loadAfter ran once, after the children: it popped what the constructor pushed
		assertNull(Context.peekInstance(CodeTags.CodeContainer.class));
		Map<String, CTLTransaction> trans = app.getTrans();
		// The expected string requires the map to iterate T1 before T2.
		assertEquals("[T1, T2]", trans.keySet().toString());
		CTLTransaction t1 = trans.get("T1"), t2 = trans.get("T2");
		assertEquals("INFO", t1.getLog_level());
		assertEquals("DEBUG", t2.getLog_level());
		// assertSame proves t1 holds the application's own before object and t2 its after object,
		// not copies.
		assertSame(app.getBefore(), field(t1, "before"));
		assertNull(field(t2, "before"));
		assertSame(app.getAfter(), field(t2, "after"));
		List<?> interceptors = (List<?>) field(app, "interceptors");
		assertEquals("t1", ((Probe) interceptors.get(0)).tag);
		// else/elseif hang on the if, not on the process; the do saw both paras at loadAfter
		Process process = (Process) t1.getProcess();
		assertEquals(2, process.getChilds().size());
		If anIf = (If) process.getChilds().get(0);
		assertEquals(1, anIf.getElseIfs().size());
		Else anElse = (Else) anIf.getElse();
		assertEquals(2, ((Do) anElse.getChilds().get(0)).getParas().size());
		assertEquals(2, paras[0]);
	}

	@Test
	public void itfFileWithModuleRules() throws Exception {
		// configITFParser takes no argument, so the builder it extends is the one set in Context
		// just before; parse then uses that same builder.
		DigestParserBuilder builder = TpelModule.itfParseBuilder();
		Context.setInstance(DigestParserBuilder.class, builder);
		new TpelITFModule().configITFParser();
		ITFChannel channel = parse(builder, "itf.xml");
		ITFTransaction t1 = channel.getTransaction("T1");
		assertEquals(30, t1.getTimeout());
		Pack outer = (Pack) t1.getPack();
		assertTrue(outer.toString(), outer.toString().contains("deli=|"));
		// The outer pack's second child is the nested pack, while its first child is an item that
		// points back to the outer pack.
		Pack inner = (Pack) outer.getChilds().get(1);
		// the nested pack gets its enclosing pack; its item is made by the nested pack
		assertSame(outer, field(inner, "parent"));
		assertSame(inner, field(inner.getChilds().get(0), "pack"));
		assertSame(outer, field(outer.getChilds().get(0), "pack"));
		Unpack unpack = (Unpack) t1.getUnpack();
		assertEquals("asc", unpack.getDataType());
		assertSame(unpack, field(unpack.getChilds().get(0), "unpack"));
	}

	@Test
	public void channelFileBecomesDeclaration() throws Exception {
		ChannelDeclare ch = parse(TpelModule.channelParserBuilder(), "channel.xml");
		assertEquals("ch1", ch.getName());
		assertEquals(4, ch.getMinThreads());
		assertEquals(8, ch.getMaxThreads());
		assertEquals("INFO", ch.getLog_level());
		ListenerConnectorDeclare listener = ch.getListenerDecls().get(0);
		assertEquals("l1", listener.getName());
		assertEquals("x.L", listener.getClassName());
		// ImmutableMap.equals compares entries, so this passes for any Map type that getParas
		// returns.
		assertEquals(ImmutableMap.of("port", "19001"), listener.getParas());
		assertEquals("x.I", listener.getInterceptors().get(0).getClassName());
		assertEquals(ImmutableMap.of("k", "v"), listener.getInterceptors().get(0).getParas());
		ListenerConnectorDeclare connector = ch.getConnectorDecls().get(0);
		assertEquals("x.C", connector.getClassName());
		assertEquals(ImmutableMap.of("host", "127.0.0.1"), connector.getParas());
		Process process = (Process) ch.getProcess();
		// The call connector in the process is the same object as the one in the channel's
		// call-connector list.
		assertSame(ch.getCallConnectors().get(0), process.getChilds().get(0));
		assertEquals("c1", ch.getCallConnectors().get(0).getConnector());
		assertEquals("[p2]", ch.getProcesses().keySet().toString());
	}

	@Test
	public void packageFile() throws Exception {
		// packageParser is already a parser, not a builder, so it is used directly, and the Err
		// check in parse does not run here.
		PackageDeclare declare = (PackageDeclare) TpelModule.packageParser
				.parse(getClass().getResourceAsStream("/parser/package.xml"));
		assertEquals("lib1", declare.getLibs().get("lib1").getName());
		assertEquals("[a.jar]", field(declare.getLibs().get("lib1"), "libs").toString());
		assertEquals(ImmutableMap.of("p", "f.xml", "q", "g.xml"), declare.getPackages());
	}
}
