/*
 * Else branch that attaches itself to the If before it instead of to its parent.
 */
package mirevel.engine.tags.control;

import mirevel.engine.tags.ContainerAction;

/**
 * <p>Title: Else.java</p>
 * <p>Description: else action</p>
 */
public class Else extends ContainerAction {
	/**
	 * The parent's last child at this moment must be an If, or the cast fails; that If runs this
	 * action only when no condition matches.
	 */
	public void setParent(ContainerAction parent) {
		 If ifact = (If)parent.getLastChild();
         ifact.setElse(this);
	}

	@Override
	public String toString() {
		return "Else";
	}
}
