/*
 * A named container action whose run executes its children, treating a TdReturnException as an
 * early normal end and logging then rethrowing any other runtime exception.
 */
package mirevel.engine.tags.action;

import mirevel.engine.context.Log;
import mirevel.engine.tags.ContainerAction;
import mirevel.engine.tags.control.TdReturnException;

public class Process extends ContainerAction implements Runnable {

	private String name;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	@Override
	public void run() {
		try {
			this.runChilds();
		} catch (TdReturnException e) {
			Log.info("执行  [return]");
		} catch (RuntimeException e) {
			Log.error(e, "执行process出错!");

			throw e;
		}

	}

	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("Process [");
		builder.append(name);
		builder.append("]");
		return builder.toString();
	}

}
