/*
 * Lets a parsed document define named macros, which are blocks of child actions, and invoke them
 * from quote elements by name. The digester rules create a MacroContainer at each configured
 * pattern, keep it on a named stack and attach it to that element's object. Each macro registers
 * with the container found through its parent. When a quote element ends, the quote looks up its
 * name in the innermost container and is added to its parent as a child. MacroWriter writes the
 * same structure back as XML.
 */
package mirevel.engine.tags.action;

import com.google.common.collect.Maps;

import java.util.Map;

import org.apache.commons.digester.Rule;
import org.xml.sax.Attributes;

import mirevel.ToXML;
import mirevel.annotations.Tag;
import mirevel.engine.HasProperties;
import mirevel.engine.context.Err;
import mirevel.engine.context.Log;
import mirevel.engine.tags.ContainerAction;
import mirevel.engine.tags.control.TdReturnException;
import mirevel.parser.DigestParserBuilder;
import mirevel.parser.ParserConfig;

public class MacroSupport {

	public static class Macro extends ContainerAction {

		private String name;
		private String desc;

		public String getName() {
			return name;
		}

		public void setName(String name) {
			this.name = name;
		}

		public String getDesc() {
			return desc;
		}

		public void setDesc(String desc) {
			this.desc = desc;
		}

		@Override
		public void run() {
			// A TdReturnException ends the macro early as a normal return; any other runtime
			// exception is logged and rethrown to the caller.
			try {
				this.runChilds();
			} catch (TdReturnException e) {
				Log.info("执行  [return]");
			} catch (RuntimeException e) {
				Log.error(e, "执行process出错!");

				throw e;
			}

		}

		/**
		 * If the parent holds no MacroContainer, an error is recorded and the macro is never
		 * registered, so quotes naming it cannot resolve.
		 */
		public void setParent(HasProperties parent) {

			MacroContainer container = parent.getInstance(MacroContainer.class);

			if (container == null)
				Err.addError("父节点不能包含macro子节点!%s", parent.toString());
			else
				container.addMacro(this);
		}

		@Override
		public String toString() {
			StringBuilder builder = new StringBuilder();
			builder.append("Macro [");
			builder.append(name);
			builder.append("]");
			return builder.toString();
		}
	}

	public static class Quote implements Runnable {
		String name;
		Macro macro;

		public String getName() {
			return name;
		}

		public void setName(String name) {
			this.name = name;
		}

		public Macro getMacro() {
			return macro;
		}

		public void setMacro(Macro macro) {
			this.macro = macro;
		}

		@Override
		public void run() {
			Log.info("开始调用Macro %s", name);
			macro.run();
			Log.info("成功调用Macro %s", name);
		}
	}

	public static class MacroContainer {

		/**
		 * Insertion-ordered, so the writer emits macros in definition order.
		 */
		final Map<String, Macro> macros = Maps.newLinkedHashMap();

		public Macro getMacro(String name) {
			return macros.get(name);
		}

		public void addMacro(Macro macro) {
			// The first definition of a name wins; a later one is reported and dropped.
			if (macros.containsKey(macro.name)) {
				Err.addError("macro[%s]重复定义!忽略", macro.name);
				return;
			}
			macros.put(macro.name, macro);
		}

		public Map<String, Macro> getMacros() {
			return macros;
		}
	}

	public static class MacroParserConfig implements ParserConfig {

		private final String[] patterns;

		public MacroParserConfig(String... patterns) {
			this.patterns = patterns;
		}

		public void config(final DigestParserBuilder builder) {

			// 构造MacroContainer
			Rule containerRule = new Rule() {
				@Override
				public void begin(String namespace, String name, Attributes attributes) throws Exception {
					MacroContainer container = new MacroContainer();
					// Using a named stack instead of the main one leaves the element's own object
					// on top for the peek below, and that object must be a HasProperties.
					digester.push(MacroContainer.class.getName(), container);
					HasProperties top = (HasProperties) digester.peek();
					top.setInstance(MacroContainer.class, container);
				}

				@Override
				public void end(String namespace, String name) throws Exception {
					// Popping at the element's end brings back any enclosing container when
					// patterns nest.
					digester.pop(MacroContainer.class.getName());
				}
			};

			for (String pattern : patterns)
				builder.pattern(pattern).addRule(containerRule);

			builder.pattern("*/macro").objectCreate(Macro.class).setProperties().setTop("setParent");

			builder.pattern("*/quote").objectCreate(Quote.class).setProperties().addRule(new Rule() {
				@Override
				public void end(String namespace, String name) throws Exception {
					// The lookup runs when the quote ends, so only macros already in the innermost
					// container by then resolve; otherwise an error is recorded and the quote
					// keeps no macro.
					MacroContainer container = (MacroContainer) digester.peek(MacroContainer.class.getName());
					Quote quote = (Quote) digester.peek();
					Macro m = container.getMacro(quote.name);
					if (m == null) {
						Err.addError("没有找到Macro定义:%s", quote.name);
					} else {
						quote.setMacro(m);
					}
				}
			}).setNext("addChild");

		}
	}

	public static class MacroWriter {

		public void toXml(MacroContainer container) {
			ToXML.WRITEALL(container.macros.values());
		}

		@Tag("macro")
		public void toXml(Macro macro) {
			ToXML.ATTR("name", macro.name);
			ToXML.ATTR("desc", macro.desc);
			ToXML.WRITEALL(macro.getChilds());
		}

		@Tag("quote")
		public void toXml(Quote quote) {
			ToXML.ATTR("name", quote.name);
		}
	}
}
