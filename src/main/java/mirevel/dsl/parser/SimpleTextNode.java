package mirevel.dsl.parser;

/**
 * A node of a list extension point: the text a plug-in declares, such as a class name.
 */
public class SimpleTextNode {
	/**
	 * null until setText is called.
	 */
	private String text;

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}
}
