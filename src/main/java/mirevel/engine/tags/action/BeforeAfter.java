/*
 * Container action that can be limited to a comma-separated list of codes. apply tells whether the
 * current code is covered; with no code set, every code is.
 */
package mirevel.engine.tags.action;

import com.google.common.base.Splitter;
import com.google.common.collect.Sets;

import java.util.HashSet;

import mirevel.engine.tags.ContainerAction;

public class BeforeAfter extends ContainerAction {
	private HashSet<String> codes; // 只对指定的code执行,为空时对所有code执行

	/**
	 * Parts are not trimmed: "A, B" yields "A" and " B", so " B" never matches "B".
	 */
	public void setCode(String code) {
		codes = Sets.newHashSet();
		for (String s : Splitter.on(',').split(code))
			codes.add(s);
	}

	public boolean apply(String curCode) {
		if (codes == null)
			return true;

		if (!codes.contains(curCode)) {
			return false;
		}

		return true;
	}

	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("BeforeAfter [");
		if (codes != null) {
			builder.append("codes=");
			builder.append(codes);
		}
		builder.append("]");
		return builder.toString();
	}
	
	
}
