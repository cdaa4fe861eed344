package mirevel.core;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.List;
import java.util.Map;
import java.util.Stack;

/**
 * A DynObject with a stack and a list per class.
 */
public class StackedDynObject extends DynObject {
	private final Map<Class<?>, Stack<Object>> stacks = Maps.newConcurrentMap();
	private final Map<Class<?>, List<Object>> lists = Maps.newConcurrentMap();

	public StackedDynObject() {
	}

	public StackedDynObject(DynObject prototype) {
		super(prototype);
	}

	public <T> void pushInstance(Class<T> type, T value) {
		getStack(type).push(value);
	}

	@SuppressWarnings("unchecked")
	public <T> T popInstance(Class<T> type) {
		Stack<Object> stack = stacks.get(type);
		// Pops only this object's stack; unlike peekInstance, prototypes are never popped.
		return stack == null || stack.isEmpty() ? null : (T) stack.pop();
	}

	/**
	 * The top of this object's stack, else of the nearest stacked prototype; null when all are
	 * empty.
	 */
	@SuppressWarnings("unchecked")
	public <T> T peekInstance(Class<T> type) {
		// Non-stacked objects in the chain are passed over, but their prototypes are still
		// searched.
		for (DynObject o = this; o != null; o = o.getPrototype()) {
			if (o instanceof StackedDynObject) {
				Stack<Object> stack = ((StackedDynObject) o).stacks.get(type);
				if (stack != null && !stack.isEmpty()) {
					return (T) stack.peek();
				}
			}
		}
		return null;
	}

	@SuppressWarnings("unchecked")
	public <T> Stack<T> getStack(Class<T> type) {
		// Creates an empty stack on first use, so pushInstance needs no null check.
		return (Stack<T>) stacks.computeIfAbsent(type, k -> new Stack<Object>());
	}

	public void removeStack(Class<?> type) {
		stacks.remove(type);
	}

	@SuppressWarnings("unchecked")
	public <T> List<T> getListInstance(Class<T> type) {
		// null when no list is held for type.
		return (List<T>) lists.get(type);
	}

	/**
	 * A copy with the same prototype, values, stacks and lists; the stacks and lists are new
	 * objects holding the same elements.
	 */
	public StackedDynObject copy() {
		// Keeps the prototype, so the copy reads through the same chain.
		StackedDynObject copy = new StackedDynObject(getPrototype());
		copyTo(copy);
		for (Map.Entry<Class<?>, Stack<Object>> e : stacks.entrySet()) {
			Stack<Object> stack = new Stack<Object>();
			// addAll keeps bottom-to-top order, so the copy's peek matches the original's.
			stack.addAll(e.getValue());
			copy.stacks.put(e.getKey(), stack);
		}
		for (Map.Entry<Class<?>, List<Object>> e : lists.entrySet()) {
			copy.lists.put(e.getKey(), Lists.newArrayList(e.getValue()));
		}
		return copy;
	}
}
