/*
 * Removes one or more message fields by name, one Msg.delete call each.
 */
package mirevel.engine.tags.action;

import com.google.common.base.Splitter;
import com.google.common.collect.Iterables;

import java.util.Arrays;

import mirevel.engine.context.Log;
import mirevel.engine.context.Msg;

public class Delete implements Runnable {

	private String[] names;// 存入要删除的内容
	private String deli;

	public String getName() {
		return names[0];
	}

	public void setName(String name) {
		names = new String[] { name };
	}

	@Override
	public void run() {
		for (String name : names) {
			Msg.delete(name);

			if (Log.isInfoEnabled())
				Log.info(String.format("执行 Delete  删除节点[%s]", name));
		}
	}

	/**
	 * With deli set, the single name is split and trimmed: "a, b" with deli "," gives {"a", "b"}.
	 * setName must have run first, and getName then returns only the first part.
	 */
	public void loadAfter() {
		if (deli != null) {
			String name = names[0];
			names = Iterables.toArray(
					Splitter.on(deli).trimResults().split(name), String.class);
		}
	}

	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("Delete [name=").append(Arrays.toString(names)).append("]");
		return builder.toString();
	}

	public void setDeli(String deli) {
		this.deli = deli;
	}
}
