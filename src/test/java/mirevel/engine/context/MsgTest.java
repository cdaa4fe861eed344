/*
 * Checks the static message helpers Msg, BS and Err inside a context entered per test. The setup
 * seeds a MsgContext whose start time is one second in the past, begins the variable and
 * expression scopes, and pushes a ROOT element as the ETF. Each test then reads and writes through
 * that shared scope, and the After method exits it.
 */
package mirevel.engine.context;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.UncheckedIOException;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import mirevel.context.Context;
import mirevel.core.DynObject;
import mirevel.engine.tags.action.Delete;
import mirevel.exception.ErrorsException;
import mirevel.expr.Exp;

public class MsgTest {
	@Before
	public void enter() {
		Context.enter(new DynObject());
		// The start time is placed 1000 ms in the past so the time-out test can make the time left
		// negative.
		long start = System.currentTimeMillis() - 1000;
		Context.seed(MsgContext.class, new MsgContext("M1", "app", "ch", start));
		Var.BEGIN();
		Exp.BEGIN();
		Etf.push("<ROOT/>");
	}

	@After
	public void exit() {
		Context.exit();
	}

	@Test
	public void nodesByPathAndBytes() {
		Msg.set("A/B", "x");
		// The bytes include 0 and 0xff. The round trip must give them back unchanged as a byte
		// array, not as text.
		byte[] bytes = { 0, (byte) 0xff, 65 };
		Msg.set("BIN", bytes);
		assertEquals("x", Msg.get("A/B"));
		assertArrayEquals(bytes, (byte[]) Msg.get("BIN"));
		Msg.addNode("L/I").setText("1");
		Msg.addNode("L/I");
		assertEquals(2, Msg.childs("L/I").size());
		// A path that does not exist gives an empty list, not null.
		assertTrue(Msg.childs("NO/I").isEmpty());
		Delete delete = new Delete();
		delete.setName("A/B");
		delete.run();
		assertNull(Msg.get("A/B"));
		// Delete removes only B, and its parent A stays as an empty element.
		assertEquals("<A/>", Etf.peek().element("A").asXML());
	}

	@Test
	public void leftTimeFallsToTimeout() {
		assertTrue(Msg.leftTime() > 50000);
		Msg.setTimeOut(500);
		// With a 500 ms time-out and a start 1000 ms ago, the time left is about 500 - 1000 = -500
		// ms.
		assertTrue(Msg.leftTime() < 0);
	}

	@Test
	public void copiedContextSeesMessage() throws Exception {
		Msg.set("A", "a");
		Msg.setTmp("index", 7);
		final Object[] seen = new Object[2];
		// The copied context lets the other thread read the ETF node A and the temporary variable,
		// so "index + 1" gives 7 + 1 = 8.
		Thread t = new Thread(Context.withContext(Context.createCopy(), () -> {
			seen[0] = Msg.get("A");
			seen[1] = Msg.getExpValue(Msg.parseExp("index + 1"));
		}));
		t.start();
		t.join();
		assertEquals(Arrays.asList("a", 8), Arrays.asList(seen));
	}

	@Test
	public void bytesInAndOut() {
		BS.pushInput(new ByteArrayInputStream("abcdef".getBytes()));
		assertEquals("ab", new String(BS.read(2)));
		ByteArrayOutputStream outer = new ByteArrayOutputStream();
		BS.pushOutput(outer);
		// withOutput collects the writes made inside it, here the next three bytes "cde". After it
		// returns, writes go to the outer stream again.
		byte[] inner = BS.withOutput(() -> BS.write(BS.read(3)));
		BS.write("!".getBytes());
		assertEquals("cde", new String(inner));
		assertEquals("!", outer.toString());
		// readAll takes the one byte left, and any further read throws UncheckedIOException.
		assertEquals("f", new String(BS.readAll()));
		try {
			BS.read(1);
			fail();
		} catch (UncheckedIOException e) {
			// input ended first
		}
	}

	@Test
	public void errorsOfOneScope() {
		Err.enter();
		// The nested scope carries the file name that prefixes each message below.
		Err.enter("f.xml");
		assertFalse(Err.hasErrors());
		// With no format arguments, the percent sign is kept as written.
		Err.addError("100%");
		Err.addError("bad %s", "x");
		ErrorsException e = Err.toException();
		Err.exit();
		assertEquals(Arrays.asList("f.xml: 100%", "f.xml: bad x"), e.getErrors());
		// Once the inner scope exits, its errors are gone and the outer scope reports none.
		assertFalse(Err.hasErrors());
	}
}
