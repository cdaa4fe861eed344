/*
 * Checks that with macro expansion switched off, the CTL parser keeps macros, runs them at each
 * quote, and that MacroWriter writes them back out. The test enters a message scope and sets the
 * disable flag before the parser is built. It then parses app.xml from src/test/resources/macro,
 * runs transaction T, compares the written macros, and checks that a quote of an unknown macro is
 * reported as a load error.
 */
package mirevel.engine.tags.action;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;

import org.junit.After;
import org.junit.Test;

import mirevel.IParser;
import mirevel.ToXML;
import mirevel.context.Context;
import mirevel.core.DynObject;
import mirevel.engine.TpelModule;
import mirevel.engine.context.Err;
import mirevel.engine.context.Etf;
import mirevel.expr.Exp;
import mirevel.engine.context.Msg;
import mirevel.engine.context.MsgContext;
import mirevel.engine.context.Var;
import mirevel.engine.parser.TpelParser;
import mirevel.engine.tags.action.MacroSupport.MacroContainer;
import mirevel.engine.tags.action.MacroSupport.MacroParserConfig;
import mirevel.engine.tags.action.MacroSupport.MacroWriter;
import mirevel.engine.tags.container.CTLApplication;
import mirevel.log.Loggers;
import mirevel.parser.DigestParserBuilder;
import mirevel.util.ResourceLocator;

/**
 * Macros kept by the CTL parser (TdPretreatment's expansion off), run at each quote and written back.
 */
public class MacroSupportTest {

	@After
	public void exit() {
		Context.exit();
	}

	@Test
	public void quotesRunMacrosAndWriterWritesThemBack() throws Exception {
		Context.enter(new DynObject());
		Context.seed(MsgContext.class, new MsgContext("M2", "app", "ch", System.currentTimeMillis()));
		Var.BEGIN();
		Exp.BEGIN();
		Etf.push("<ROOT><N/></ROOT>");
		// The flag must be set before app.xml is parsed, otherwise the macros are not kept for the
		// writer.
		Context.putInstance(Boolean.class, "TDS.DisableMacro", true);
		DigestParserBuilder b = TpelModule.ctlParserBuilder();
		// MacroParserConfig is added before build() so the built parser carries the macro rules
		// under the root element "application".
		b.config(new MacroParserConfig("application"));
		IParser<?> parser = b.build();
		// TpelParser finds the CTL parser through this context registration.
		Context.putInstance(IParser.class, CTLApplication.class, parser);
		CTLApplication app = new TpelParser(new ResourceLocator("src/test/resources/macro"), Loggers.consoleLogger("M2", "DEBUG"))
				.parseFile(CTLApplication.class, "app.xml", false);
		app.getTrans().get("T").getProcess().run();
		assertEquals("xx", Msg.get("N"));
		// The writer gives the macro definitions back, with desc kept, and the quote of m inside n
		// rather than m's content.
		assertEquals("<macros><macro name=\"m\" desc=\"adds x\"/><macro name=\"n\"><quote name=\"m\"/></macro></macros>",
				ToXML.write("macros", new MacroWriter(), app.getInstance(MacroContainer.class)).asXML());

		Err.enter();
		// The quote names a macro that is not defined. The parser records the error in the Err
		// scope instead of throwing.
		parser.parse(new ByteArrayInputStream("<application><transaction code='T'><process><quote name='zz'/></process></transaction></application>".getBytes()));
		String errors = Err.toException().getErrors().toString();
		Err.exit();
		assertTrue(errors, errors.contains("zz"));
	}
}
