package mirevel.engine.context;

import com.google.common.base.Throwables;

import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

import mirevel.context.Context;

/**
 * The message tree: a Context stack of dom4j Elements; the top is the current node.
 */
public final class Etf {
	private Etf() {
	}

	/**
	 * Parses xml and pushes its root element.
	 */
	public static void push(String xml) {
		try {
			push(DocumentHelper.parseText(xml).getRootElement());
		} catch (DocumentException e) {
			// Rethrown unchecked; an xml that does not parse pushes nothing.
			throw Throwables.propagate(e);
		}
	}

	public static void push(Element element) {
		Context.pushInstance(Element.class, element);
	}

	public static Element pop() {
		return Context.popInstance(Element.class);
	}

	public static Element peek() {
		return Context.peekInstance(Element.class);
	}

	public static String dumpETF() {
		// Only the current node and its subtree, not the whole document.
		return peek().asXML();
	}

	/**
	 * The text of the first child of that name, or null when there is none.
	 */
	public static String getChildValue(String name) {
		// Only the first child of that name counts; later children with the same name are left
		// alone.
		Element child = peek().element(name);
		return child == null ? null : child.getText();
	}

	/**
	 * Sets the text of the first child of that name, adding the child when missing; null sets an
	 * empty text.
	 */
	public static void setChildValue(String name, String value) {
		Element child = peek().element(name);
		if (child == null) {
			child = peek().addElement(name);
		}
		child.setText(StringUtils.defaultString(value));
	}

	public static List<Element> childs(String name) {
		// All children of that name, in document order; empty when there is none.
		return peek().elements(name);
	}

	public static Element addNode(String name) {
		return peek().addElement(name);
	}
}
