/*
 * Holds one switch branch: the string the switch value must equal, and, through ContainerAction,
 * the child actions that Switch runs when this branch matches.
 */
package mirevel.engine.tags.control;

import mirevel.engine.tags.ContainerAction;

/**
 * <p>Title: Case.java</p>
 * <p>Description: case action</p>
 */
public class Case extends ContainerAction {
	private String value;

	public void setValue(final String value) {
		this.value = value;
	}

	/**
	 * Calls equals on the evaluated switch value, so only a String equal to the configured value
	 * matches.
	 */
	public boolean match(final Object expValue) {
		return expValue.equals(this.value);
	}

	@Override
	public String toString() {
		final StringBuilder builder = new StringBuilder();
		builder.append("Case [value=").append(value).append("]");
		return builder.toString();
	}

	public String getValue() {
		return value;
	}
}
