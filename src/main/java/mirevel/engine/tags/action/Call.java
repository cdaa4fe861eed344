/*
 * Invokes either a named code block or a named function, and loadAfter fixes the target. For CODE
 * it looks the block up once from the context's CTLApplication. For FUNCTION it builds a Runnable
 * that finds the function on each run and passes it the four pipe-split name lists.
 */
package mirevel.engine.tags.action;

import mirevel.context.Context;
import mirevel.engine.context.Log;
import mirevel.engine.tags.container.CTLApplication;
import mirevel.engine.tags.container.IFunctionProvider;

public class Call implements Runnable {
	private enum CallType {
		CODE, FUNCTION
	}

	private CallType type = CallType.CODE;
	private Runnable target = null;
	private String name = null;
	private String[] input, output, inputGroup, outputGroup;

	public void setTarget(Runnable target) {
		this.target = target;
	}

	public void setName(String str) {
		name = str;
	}

	/**
	 * Each list is split on '|', so "a|b" gives {"a", "b"}; the same holds for the other three
	 * setters.
	 */
	public void setInput(String str) {
		input = str.split("\\|");
	}

	public void setOutput(String str) {
		output = str.split("\\|");
	}

	public void setInputGroup(String str) {
		inputGroup = str.split("\\|");
	}

	public void setOutputGroup(String str) {
		outputGroup = str.split("\\|");
	}

	/**
	 * Case-insensitive: "function" selects FUNCTION, and any unknown name makes valueOf throw
	 * IllegalArgumentException.
	 */
	public void setType(String str) {
		type = CallType.valueOf(str.toUpperCase());
	}

	public void loadAfter() {
		if (type == CallType.CODE) {
			IFunctionProvider fp = Context.peekInstance(IFunctionProvider.class);
			if (fp instanceof CTLApplication) {
				target = ((CTLApplication) fp).getCode(name);
				Log.info("设置%s为:%s", type, target);
			}
		} else {
			// Resolved at run time, so the function may be declared after the call.
			IFunctionProvider fp = Context.peekInstance(IFunctionProvider.class);
			target = () -> fp.getFunction(name).run(input, output, inputGroup, outputGroup);
		}
	}

	@Override
	public void run() {
		Log.info("开始调用%s %s!", type, name);
		target.run();
		Log.info("成功调用%s %s!", type, name);
	}

}
