package mirevel.engine.context;

import com.google.common.collect.Lists;

import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.dom4j.Element;

import mirevel.context.Context;
import mirevel.expr.Exp;

/**
 * The current message: nodes of the ETF tree by name or by path relative to the top element
 * ("A/B"), temporaries, expressions and the values of its MsgContext.
 */
public final class Msg {
	private Msg() {
	}

	/**
	 * The node at path below the top element; missing nodes are added when create is set, else
	 * the result is null.
	 */
	private static Element node(String path, boolean create) {
		// Paths start at the top of the ETF stack, so the same path names another node after a
		// push.
		Element node = Etf.peek();
		// split drops empty parts: "A//B/" walks A then B, and "" gives the top element itself.
		for (String name : StringUtils.split(path, '/')) {
			Element child = node.element(name);
			if (child == null) {
				if (!create) {
					return null;
				}
				child = node.addElement(name);
			}
			node = child;
		}
		return node;
	}

	/**
	 * The bytes set on the node, else its text; null when the node is missing.
	 */
	public static Object get(String name) {
		Element node = node(name, false);
		if (node == null) {
			return null;
		}
		// The bytes are kept in Context, keyed by the node, so the exact bytes survive; the text
		// is only a decoded copy.
		byte[] bytes = Context.getInstance(byte[].class, node);
		return bytes != null ? bytes : node.getText();
	}

	/**
	 * Sets the node's text, adding missing nodes. A byte[] is kept as it is (get returns it) and
	 * shows as text in the tree; null sets an empty text.
	 */
	public static void set(String name, Object value) {
		Element node = node(name, true);
		if (value instanceof byte[]) {
			Context.putInstance(byte[].class, node, (byte[]) value);
			// Decoded with the platform default charset; expressions and dumps see this text.
			node.setText(new String((byte[]) value));
		} else {
			// Clears bytes left by an earlier byte[] set, else get would still return them instead
			// of the new text.
			Context.putInstance(byte[].class, node, null);
			node.setText(value == null ? "" : value.toString());
		}
	}

	public static void delete(String name) {
		Element node = node(name, false);
		if (node != null) {
			// Cleared before detaching, so no bytes stay behind for the removed node.
			Context.putInstance(byte[].class, node, null);
			node.detach();
		}
	}

	/**
	 * Adds a new node at path, adding missing parents.
	 */
	public static Element addNode(String name) {
		// For "A/B/C", i is 3, the parents are "A/B/" and the new node is C. With no '/', i is -1
		// and the node goes under the top element.
		int i = name.lastIndexOf('/');
		// Always adds, even when a node of that name exists, so repeated calls make siblings.
		return node(name.substring(0, i + 1), true).addElement(name.substring(i + 1));
	}

	/**
	 * The nodes at path; empty when the parent is missing.
	 */
	public static List<Element> childs(String name) {
		int i = name.lastIndexOf('/');
		// Missing parents are not created here.
		Element parent = node(name.substring(0, i + 1), false);
		return parent == null ? Lists.<Element>newArrayList()
				: parent.elements(name.substring(i + 1));
	}

	public static void push(Element e) {
		Etf.push(e);
	}

	public static void pop() {
		Etf.pop();
	}

	/**
	 * A message temporary, read first by expressions.
	 */
	public static void setTmp(String name, Object value) {
		Exp.setTmp(name, value);
	}

	public static void removeTmp(String name) {
		Exp.setTmp(name, null);
	}

	/**
	 * Kept as the temporary RetCod.
	 */
	public static void setRetCod(int code) {
		// Boxed as an Integer, so expressions read RetCod as a number.
		setTmp("RetCod", code);
	}

	private static MsgContext context() {
		// Null outside a message, so the accessors below then throw NullPointerException.
		return Context.getInstance(MsgContext.class);
	}

	public static String getMessageId() {
		return context().getMessageId();
	}

	public static String getAppName() {
		return context().getAppName();
	}

	public static String getProcessId() {
		return context().getProcessId();
	}

	public static void setProcessId(String id) {
		context().setProcessId(id);
	}

	public static void setTimeOut(int millis) {
		context().setTimeOut(millis);
	}

	/**
	 * Milliseconds left: start + timeout - now.
	 */
	public static long leftTime() {
		return context().leftTime();
	}

	public static void dump() {
		Log.info("ETF=[%s]", Etf.dumpETF());
	}

	/**
	 * Parses once; a syntax error throws TdExprException. toString() of the result is the text.
	 */
	public static Object parseExp(String text) {
		return Exp.parse(text);
	}

	public static Object getExpValue(Object exp) {
		return Exp.eval(exp);
	}

	/**
	 * The value converted to type (boolean, int, String and their wrappers); null stays null.
	 */
	public static <T> T getExpValue(Object exp, Class<T> type) {
		return Exp.eval(exp, type);
	}

	/**
	 * Assigns value to the name the expression is: a $variable or an ETF node.
	 */
	public static void setExpValue(Object exp, Object value) {
		Exp.assign(exp, value);
	}
}
