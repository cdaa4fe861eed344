package mirevel.engine.tags.action;

/**
 * A <para name=".." value=".." expr=".."/> of a <do func>: its value is the text, its expr an
 * expression evaluated at call time.
 */
public class Para {
	private String name;
	private String value;
	/**
	 * Plain strings as set from the tag; nothing here parses or checks them.
	 */
	private String expr;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public String getExpr() {
		return expr;
	}

	public void setExpr(String expr) {
		this.expr = expr;
	}
}
