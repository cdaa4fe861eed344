/*
 * Defines named code blocks and the registry that holds them. A Code registers itself in the
 * context's CodeContainer as soon as its name is set, so a container must be in context at that
 * moment. Lookups fall back through parent containers when a name is not defined locally.
 */
package mirevel.engine.tags.action;

import com.google.common.collect.Maps;

import java.util.Map;

import net.mirevel.tds.TDS;

import mirevel.context.Context;
import mirevel.engine.context.Err;
import mirevel.engine.context.Log;
import mirevel.engine.tags.ContainerAction;
import mirevel.engine.tags.control.TdReturnException;

public class CodeTags {

	public static class Code extends ContainerAction {
		private String name;
		private String desc;

		public String getName() {
			return name;
		}

		public void setName(String name) {
			this.name = name;

			// The map key is the name at this moment; desc set later still shows on the registered
			// object.
			CodeContainer container = Context.peekInstance(CodeContainer.class);
			container.addCode(this);
		}

		public String getDesc() {
			return desc;
		}

		public void setDesc(String desc) {
			this.desc = desc;
		}

		@Override
		public void run() {
			try {
				runChilds();
			} catch (TdReturnException e) {
				Log.info("执行  [return]");
			} catch (RuntimeException e) {
				Log.error(e, "执行process出错!");
				throw e;
			}
		}

		@Override
		public String toString() {
			return new StringBuilder().append("Code [").append(name)
					.append("][").append(desc).append("]").toString();
		}

	}

	public static class CodeContainer {
		private CodeContainer parent = null;
		/**
		 * A LinkedHashMap keeps codes in the order they were added.
		 */
		final Map<String, Code> codes = Maps.newLinkedHashMap();

		public Code getCode(String name) {
			Code result = codes.get(name);
			if (result == null && parent != null) {
				result = parent.getCode(name);
				if (result != null)
					Log.info("从公共code定义中获取名为[%s]的code", name);
			}
			return result;
		}

		/**
		 * On a duplicate name the first definition is kept and the second is reported, through Err
		 * while TDS is running and to stderr otherwise.
		 */
		public void addCode(Code code) {
			if (codes.containsKey(code.name)) {
				if (TDS.isRunningSts()) {
					Err.addError("code [%s]重复定义!", code.name);
				} else {
					System.err.format("code [%s]重复定义!", code.name);
				}
				return;
			}
			codes.put(code.name, code);
		}

		public Map<String, Code> getCodes() {
			return codes;
		}

		public void setParent(CodeContainer parent) {
			this.parent = parent;
		}

	}
}
