/*
 * Holds an ordered list of child Runnables and runs them in insertion order. run(), runChilds()
 * and the runChilds field all reach the same loop. The field lets a caller pass that loop along as
 * a Runnable of its own.
 */
package mirevel.engine.tags;

import com.google.common.collect.Lists;

import java.util.LinkedList;

import mirevel.engine.context.Log;

public class ContainerAction implements Runnable {
	
	protected LinkedList<Runnable> childs = Lists.newLinkedList();
	

	public void addChild(Runnable child) {
		if (Log.isInfoEnabled()) Log.info("addChild : %s", child);
		this.childs.add(child);
	}

	/**
	 * remove() takes out only the first equal element, so a child added twice stays once. An
	 * absent child is a no-op.
	 */
	public void removeChild(Runnable child) {
		if (childs.contains(child)) {
			childs.remove(child);
		}
	}

	/**
	 * LinkedList.getLast throws NoSuchElementException when no child has been added.
	 */
	public Runnable getLastChild() {
		return childs.getLast();
	}

	public void runChilds() {
		for (Runnable child : childs) {
			child.run();
		}
	}


	/**
	 * Reads childs when it runs, not when it is created, so children added later are included.
	 */
	public final Runnable runChilds = new Runnable() {
		public void run() {
			runChilds();
		}

		@Override
		public String toString() {
			return childs.toString();
		}
	};

	@Override
	public void run() {
		runChilds();
	}

	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("ContainerAction [");
		if (childs != null) {
			builder.append("childs=");
			builder.append(childs);
		}
		if (runChilds != null) {
			builder.append(", ");
			builder.append("runChilds=");
			builder.append(runChilds);
		}
		builder.append("]");
		return builder.toString();
	}

	/**
	 * Returns the live list, so edits by the caller change what runChilds executes.
	 */
	public LinkedList<Runnable> getChilds() {
		return childs;
	}

}
