/*
 * Named group of child actions run through runChilds. A runtime failure is logged with desc and
 * rethrown unchanged.
 */
package mirevel.engine.tags.action;

import mirevel.engine.context.Log;
import mirevel.engine.tags.ContainerAction;

public class Block extends ContainerAction implements Runnable {
	private String desc;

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
		} catch (RuntimeException e) {
			Log.error(e, "执行子流程%s出错!", desc);
			throw e;
		}
	}

	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("Block [");
		builder.append(desc).append("]");
		return builder.toString();
	}

}
