/*
 * Checks expressions as the If, Set, Do, Loop and Foreach tags evaluate them over the ETF pushed
 * in setup, including $ variables, the loop index, attribute maps, and errors at parse and run
 * time. value() parses and evaluates an expression in one step. doExp() builds a Do tag that only
 * evaluates an expression.
 */
package mirevel.expr;

import static org.junit.Assert.*;

import net.mirevel.tds.AttrMap;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import mirevel.context.Context;
import mirevel.core.DynObject;
import mirevel.engine.context.Etf;
import mirevel.engine.context.Msg;
import mirevel.engine.context.Var;
import mirevel.engine.tags.action.Do;
import mirevel.engine.tags.action.Set;
import mirevel.engine.tags.control.Foreach;
import mirevel.engine.tags.control.If;
import mirevel.engine.tags.control.Loop;
import mirevel.expr.functions.TdExprException;

public class ExpTest {
	@Before
	public void enter() {
		Context.enter(new DynObject());
		Var.BEGIN();
		Exp.BEGIN();
		Etf.push("<ROOT><RspCod>0000</RspCod><AMT>150.50</AMT><NAME> ab </NAME><LEN>3</LEN>"
				+ "<I>a</I><I>b</I></ROOT>");
	}

	@After
	public void exit() {
		Context.exit();
	}

	private static Object value(String exp) {
		return Msg.getExpValue(Msg.parseExp(exp));
	}

	private static Do doExp(String exp) {
		Do d = new Do();
		d.setExpr(exp);
		return d;
	}

	@Test
	public void ifSetAndNames() {
		If test = new If();
		// 150.50 lies between 100 and 1000 and RspCod matches, so the Set child runs.
		test.setCondition("RspCod == '0000' && AMT > 100 && AMT < 1000");
		Set set = new Set();
		set.setName("OUT/X");
		// " ab ".trim() gives "ab", and LEN * 2 gives 6, so the result is "ab6".
		set.setExpr("NAME.trim() + LEN * 2");
		test.addChild(set);
		test.run();
		assertEquals("ab6", Msg.get("OUT/X"));
		// An assignment inside an expression writes the ETF node Y.
		value("Y = 'v'");
		assertEquals("v", Etf.getChildValue("Y"));
		AttrMap app = new AttrMap();
		app.put("bank", "B1");
		AttrMap tran = new AttrMap();
		tran.setParent(app);
		Context.seed(AttrMap.class, tran);
		// bank is missing from the transaction map and is found through its parent.
		assertEquals("B1", value("attr.bank"));
		assertNull(value("MISSING"));
	}

	@Test
	public void loopsWithVariablesAndIndex() {
		Loop loop = new Loop();
		// LEN * 1 gives 3 iterations. The range 1..4 then adds 1+2+3+4 = 10, and the total of 13
		// shows the range includes 4 and an unset $n counts as 0.
		loop.setExpr("LEN * 1");
		loop.addChild(doExp("$n = $n + 1"));
		loop.run();
		Foreach range = new Foreach();
		range.setExpr("1..4");
		range.setIterator("$i");
		range.addChild(doExp("$n = $n + $i"));
		range.run();
		assertEquals(13, (int) Msg.getExpValue(Msg.parseExp("$n"), int.class));
		Foreach items = new Foreach();
		items.setName("I");
		Set set = new Set();
		set.setName("POS");
		set.setExpr("index");
		items.addChild(set);
		items.run();
		assertEquals("<I>b<POS>1</POS></I>", Msg.childs("I").get(1).asXML());
	}

	@Test
	public void errors() {
		try {
			// A malformed expression fails when it is parsed, not when it is run.
			Msg.parseExp("A ==");
			fail();
		} catch (TdExprException e) {
			// syntax error at load time
		}
		If test = new If();
		test.setCondition("NAME.substring(99) == ''");
		try {
			test.run();
			fail();
		} catch (TdExprException e) {
			// The failing condition text stays readable on the tag after the error.
			assertEquals("NAME.substring(99) == ''", test.getCondition());
		}
		Do ignored = doExp("NAME.substring(99)");
		ignored.setError("ignore");
		ignored.run();
		// With error="ignore", the failure is not thrown, and RetCod is set to -1 instead.
		assertEquals(true, Msg.getExpValue(Msg.parseExp("RetCod == -1"), Boolean.class));
	}
}
