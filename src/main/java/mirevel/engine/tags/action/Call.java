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

	public void setTarget(Runnable target) {
		this.target = target;
	}

	public void setName(String str) {
		name = str;
	}

	public void setType(String str) {
		// Case-insensitive; an unknown name throws IllegalArgumentException at configuration time.
		type = CallType.valueOf(str.toUpperCase());
	}

	public void loadAfter() {
		if (type == CallType.CODE) {
			IFunctionProvider fp = Context.peekInstance(IFunctionProvider.class);
			// Only CODE calls resolved through a CTLApplication get a target here; otherwise
			// target stays as set by setTarget.
			if (fp instanceof CTLApplication) {
				target = ((CTLApplication) fp).getCode(name);
				Log.info("设置%s为:%s", type, target);
			}
		}
	}

	@Override
	public void run() {
		Log.info("开始调用%s %s!", type, name);
		// Throws NullPointerException if no target was resolved or set.
		target.run();
		Log.info("成功调用%s %s!", type, name);
	}

}
