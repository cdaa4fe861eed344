package mirevel.engine.context;

import com.google.common.collect.Lists;

import java.util.List;

import mirevel.context.Context;
import mirevel.exception.ErrorsException;

/**
 * Collects errors in a scope kept on a Context stack: enter, addError..., hasErrors /
 * toException, exit.
 */
public final class Err {
	private final String path;
	private final List<String> errors = Lists.newArrayList();

	private Err(String path) {
		this.path = path;
	}

	public static void enter() {
		// Without a path, errors are kept without a prefix.
		enter(null);
	}

	/**
	 * Errors of this scope start with the path, e.g. the file being parsed.
	 */
	public static void enter(String path) {
		Context.pushInstance(Err.class, new Err(path));
	}

	public static void exit() {
		Context.popInstance(Err.class);
	}

	/**
	 * Formatted with String.format only when arguments are given.
	 */
	public static void addError(String format, Object... args) {
		Err err = Context.peekInstance(Err.class);
		// Without arguments the text is taken as it is, so a '%' in it (a path, say) cannot break
		// String.format.
		String error = args.length == 0 ? format : String.format(format, args);
		// With path "a.xml" and error "bad tag", the entry is "a.xml: bad tag".
		err.errors.add(err.path == null ? error : err.path + ": " + error);
	}

	public static boolean hasErrors() {
		return !Context.peekInstance(Err.class).errors.isEmpty();
	}

	public static ErrorsException toException() {
		// The exception copies the list, so errors added later do not reach it.
		return new ErrorsException(Context.peekInstance(Err.class).errors);
	}
}
