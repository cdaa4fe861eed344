/*
 * Carries a list of error strings as one checked exception whose message numbers them, one per
 * line.
 */
package mirevel.exception;

import com.google.common.collect.ImmutableList;

import java.util.List;

import org.apache.commons.lang.SystemUtils;

/**
 * The errors collected in one scope, thrown together.
 */
public class ErrorsException extends Exception {
	private static final long serialVersionUID = 1L;
	private final List<String> errors;

	public ErrorsException(List<String> errors) {
		super(formatErrors("", errors));
		// The list is copied, so later additions to the caller's list do not show here; a null
		// element makes copyOf throw.
		this.errors = ImmutableList.copyOf(errors);
	}

	public List<String> getErrors() {
		return errors;
	}

	/**
	 * The title, then one numbered line an error.
	 */
	public String formatErrors(String title) {
		return formatErrors(title, errors);
	}

	private static String formatErrors(String title, List<String> errors) {
		StringBuilder sb = new StringBuilder(title);
		for (int i = 0; i < errors.size(); i++) {
			// With an empty title the first line gets no separator before it; for example, errors
			// [a, b] with title "" give "1. a", a line break, then "2. b".
			if (sb.length() > 0) {
				sb.append(SystemUtils.LINE_SEPARATOR);
			}
			sb.append(i + 1).append(". ").append(errors.get(i));
		}
		return sb.toString();
	}
}
