/*
 * Plain holder of a name and an attribute value; setAttr trims the value, so null input throws.
 */
package mirevel.engine.tags.action;

public class Attr {
	private String name;
	private String attr;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getAttr() {
		return attr;
	}

	public void setAttr(String attr) {
		this.attr = attr.trim();
	}

}
