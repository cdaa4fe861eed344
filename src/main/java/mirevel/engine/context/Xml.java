package mirevel.engine.context;

import java.util.Stack;

import org.dom4j.Element;

import mirevel.context.Context;

/**
 * The source elements of an unpack from XML: begin opens a scope on a Context stack, push adds
 * an element to it, end closes it.
 */
public final class Xml {
	/**
	 * Each begin has its own stack, so a nested unpack does not see the elements of the outer one.
	 */
	private final Stack<Element> elements = new Stack<Element>();

	private Xml() {
	}

	public static void begin() {
		Context.pushInstance(Xml.class, new Xml());
	}

	public static void push(Element e) {
		// Only between begin and end.
		Context.peekInstance(Xml.class).elements.push(e);
	}

	public static void end() {
		Context.popInstance(Xml.class);
	}
}
