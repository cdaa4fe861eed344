package mirevel.context;

import java.util.List;
import java.util.Stack;

import mirevel.core.DynObject;
import mirevel.core.StackedDynObject;

/**
 * The per-thread context. The thread's current scope is a StackedDynObject; enter(obj) opens a
 * scope whose prototype is obj and exit() goes back to the scope before. Reads go through the
 * scope's prototype chain, writes stay in the scope.
 */
public final class Context {
	/**
	 * Every thread starts with one empty bottom scope that exit never pops, so scope() always has
	 * a top.
	 */
	private static final ThreadLocal<Stack<StackedDynObject>> SCOPES = ThreadLocal
			.withInitial(() -> {
				Stack<StackedDynObject> scopes = new Stack<StackedDynObject>();
				scopes.push(new StackedDynObject());
				return scopes;
			});

	private Context() {
	}

	private static StackedDynObject scope() {
		return SCOPES.get().peek();
	}

	public static void enter(DynObject container) {
		// Writes made in the new scope stay in it and go on exit; container is read through, not
		// written.
		SCOPES.get().push(new StackedDynObject(container));
	}

	public static void exit() {
		Stack<StackedDynObject> scopes = SCOPES.get();
		// Keeps the bottom scope: an unmatched exit does nothing instead of emptying the stack.
		if (scopes.size() > 1) {
			scopes.pop();
		}
	}

	/**
	 * The object last entered, or null outside any enter.
	 */
	public static DynObject getPrototype() {
		return scope().getPrototype();
	}

	public static <T> T getInstance(Class<T> type) {
		// lookup, not getInstance: reading through Context never creates an instance.
		return scope().lookup(type);
	}

	public static <T> T getInstance(Class<T> type, Object key) {
		return scope().getInstance(type, key);
	}

	public static Object getInstance(String name) {
		return scope().getInstance(name);
	}

	public static <T> T setInstance(Class<T> type, T value) {
		return scope().setInstance(type, value);
	}

	/**
	 * Writes into the current scope only; in a scope opened by enter the value goes when that
	 * scope exits.
	 */
	public static <T> void seed(Class<T> type, T value) {
		scope().setInstance(type, value);
	}

	public static <T> void putInstance(Class<T> type, Object key, T value) {
		scope().putInstance(type, key, value);
	}

	public static void removeInstance(Class<?> type) {
		scope().removeInstance(type);
	}

	public static <T> void pushInstance(Class<T> type, T value) {
		scope().pushInstance(type, value);
	}

	public static <T> T popInstance(Class<T> type) {
		return scope().popInstance(type);
	}

	public static <T> T peekInstance(Class<T> type) {
		return scope().peekInstance(type);
	}

	public static <T> Stack<T> getStack(Class<T> type) {
		return scope().getStack(type);
	}

	public static <T> List<T> getListInstance(Class<T> type) {
		return scope().getListInstance(type);
	}

	/**
	 * Every write goes straight to the scope, so nothing is pending here; callers flush before
	 * createCopy so that a buffered implementation would stay correct.
	 */
	public static void flush() {
	}

	public static DynObject createCopy() {
		// Copies the current scope only; values of the prototype chain are still read through the
		// same prototype.
		return scope().copy();
	}

	/**
	 * A Runnable that runs task with context as the current scope of whatever thread runs it,
	 * then puts that thread's scopes back.
	 */
	public static Runnable withContext(final DynObject context, final Runnable task) {
		return new Runnable() {
			@Override
			public void run() {
				Stack<StackedDynObject> scopes = SCOPES.get();
				// context must be a StackedDynObject, as createCopy returns.
				scopes.push((StackedDynObject) context);
				// depth counts the pushed context; the loop also pops scopes task entered and
				// never exited. With one scope before, depth is 2; two unexited enters make 4, and
				// the loop pops back to 1.
				int depth = scopes.size();
				try {
					task.run();
				} finally {
					while (scopes.size() >= depth) {
						scopes.pop();
					}
				}
			}
		};
	}
}
