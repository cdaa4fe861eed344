package mirevel.parser;

import com.google.common.collect.Lists;

import java.io.InputStream;
import java.util.List;
import java.util.function.Function;

import org.apache.commons.beanutils.BeanUtils;
import org.apache.commons.beanutils.MethodUtils;
import org.apache.commons.beanutils.PropertyUtils;
import org.apache.commons.digester.CallMethodRule;
import org.apache.commons.digester.CallParamRule;
import org.apache.commons.digester.Digester;
import org.apache.commons.digester.FactoryCreateRule;
import org.apache.commons.digester.ObjectCreateRule;
import org.apache.commons.digester.ObjectCreationFactory;
import org.apache.commons.digester.Rule;
import org.apache.commons.digester.SetNextRule;
import org.apache.commons.digester.SetPropertyRule;
import org.apache.commons.digester.SetRootRule;
import org.apache.commons.digester.SetTopRule;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.WordUtils;
import org.xml.sax.Attributes;
import org.xml.sax.EntityResolver;

import mirevel.IParser;

/**
 * Fluent builder of commons-digester rules. pattern(p) selects the pattern the following calls
 * add rules to; build() gives a parser that makes a new Digester (and new rules) for every parse.
 * A setNext/setTop/setRoot link runs at the end of its element after every other rule of the
 * pattern (so loadAfter is called before the object is attached), just before the object is
 * popped.
 */
public class DigestParserBuilder {

	/** A rule of a pattern; made anew for each parse, since rules keep per-parse state. */
	private static class Entry {
		/**
		 * The pattern current when the rule was added.
		 */
		final String pattern;
		final Function<Digester, Rule> rule;
		/**
		 * True for object-creating rules; link() uses it to place setNext, setTop and setRoot.
		 */
		final boolean create;

		Entry(String pattern, Function<Digester, Rule> rule, boolean create) {
			this.pattern = pattern;
			this.rule = rule;
			this.create = create;
		}
	}

	private final List<Entry> entries = Lists.newArrayList();
	/**
	 * Pending withParam arguments; the next callMethod consumes and clears both lists.
	 */
	private final List<String> paramAttrs = Lists.newArrayList();
	private final List<Class<?>> paramTypes = Lists.newArrayList();
	/**
	 * Pattern of every rule added until the next pattern() call.
	 */
	private String pattern;
	private EntityResolver entityResolver;

	public DigestParserBuilder setEntityResolver(EntityResolver entityResolver) {
		this.entityResolver = entityResolver;
		return this;
	}

	public DigestParserBuilder pattern(String pattern) {
		this.pattern = pattern;
		return this;
	}

	public DigestParserBuilder objectCreate(String className) {
		return add(d -> new ObjectCreateRule(className), true);
	}

	public DigestParserBuilder objectCreate(Class<?> type) {
		return add(d -> new ObjectCreateRule(type), true);
	}

	public DigestParserBuilder objectCreateAndSet(String className) {
		return objectCreate(className).setProperties();
	}

	/** The class name is the value of the given attribute. */
	public DigestParserBuilder objectCreateFromAttr(String attributeName) {
		// No default class name is given, so the attribute alone supplies the class.
		return add(d -> new ObjectCreateRule((String) null, attributeName), true);
	}

	public DigestParserBuilder factoryCreate(ObjectCreationFactory factory) {
		return add(d -> {
			// The shared factory is pointed at the current parse's Digester each time the rules
			// are built.
			factory.setDigester(d);
			return new FactoryCreateRule(factory);
		}, true);
	}

	/**
	 * Sets each attribute on the top object through its property; an attribute with no property of
	 * its own sets the camel-case one (min_threads -> minThreads). Others are ignored.
	 */
	public DigestParserBuilder setProperties() {
		return add(d -> new Rule() {
			@Override
			public void begin(String namespace, String name, Attributes attributes) throws Exception {
				Object top = digester.peek();
				for (int i = 0; i < attributes.getLength(); i++) {
					// The local name when namespace-aware parsing fills it, else the qualified
					// name.
					String attr = StringUtils.defaultIfEmpty(attributes.getLocalName(i), attributes.getQName(i));
					// min_threads -> Min_Threads -> MinThreads -> minThreads.
					String camel = StringUtils.uncapitalize(StringUtils.remove(WordUtils.capitalize(attr, new char[] { '_' }), '_'));
					// The attribute's own name wins when both properties exist.
					String property = PropertyUtils.isWriteable(top, attr) ? attr : camel;
					// An attribute with no writable property is skipped without error; BeanUtils
					// converts the string to the property's type.
					if (PropertyUtils.isWriteable(top, property))
						BeanUtils.setProperty(top, property, attributes.getValue(i));
				}
			}
		}, false);
	}

	/** Sets the property named by one attribute to the value of the other. */
	public DigestParserBuilder setProperty(String nameAttribute, String valueAttribute) {
		return add(d -> new SetPropertyRule(nameAttribute, valueAttribute), false);
	}

	/** An argument of the next callMethod, taken from the attribute. */
	public DigestParserBuilder withParam(String attributeName, Class<?> type) {
		paramAttrs.add(attributeName);
		paramTypes.add(type);
		return this;
	}

	/**
	 * Calls the method on the top object at the end of the element, with the preceding withParam
	 * attributes as arguments (none: a call with no arguments).
	 */
	public DigestParserBuilder callMethod(String methodName) {
		// Types are captured now, since both lists are cleared below and reused by later calls.
		final Class<?>[] types = paramTypes.toArray(new Class<?>[0]);
		// Added before its CallParamRules; each param rule fills the argument slot of its index.
		add(d -> new CallMethodRule(methodName, types.length, types), false);
		for (int i = 0; i < paramAttrs.size(); i++) {
			final int index = i;
			final String attr = paramAttrs.get(i);
			add(d -> new CallParamRule(index, attr), false);
		}
		paramAttrs.clear();
		paramTypes.clear();
		return this;
	}

	/** Calls the method on the object below the top with the top object. */
	public DigestParserBuilder setNext(String methodName) {
		return link(d -> new SetNextRule(methodName));
	}

	/** Calls the method on the top object with the object below it. */
	public DigestParserBuilder setTop(String methodName) {
		return link(d -> new SetTopRule(methodName));
	}

	/** Calls the method on the root object with the top object. */
	public DigestParserBuilder setRoot(String methodName) {
		return link(d -> new SetRootRule(methodName));
	}

	/** The rule is shared by every parse. */
	public DigestParserBuilder addRule(Rule rule) {
		return add(d -> rule, false);
	}

	/** Also keeps the top object on the stack named key.getName() for the element's life. */
	public DigestParserBuilder contextStack(Class<?> key) {
		// The stack is named by the class name, so contextStack and contextSetTop with the same
		// key share one stack.
		final String stack = key.getName();
		return add(d -> new Rule() {
			@Override
			public void begin(String namespace, String name, Attributes attributes) throws Exception {
				// Pushes the object already on the main stack; the main stack is untouched.
				digester.push(stack, digester.peek());
			}

			@Override
			public void end(String namespace, String name) throws Exception {
				// Popped at end, so the named stack holds only the objects of the enclosing
				// elements.
				digester.pop(stack);
			}
		}, false);
	}

	/**
	 * Calls the method on the top object with the object below it on the stack named
	 * key.getName(), if there is one.
	 */
	public DigestParserBuilder contextSetTop(Class<?> key, String methodName) {
		final String stack = key.getName();
		return add(d -> new Rule() {
			@Override
			public void begin(String namespace, String name, Attributes attributes) throws Exception {
				// Pop and push back to read the entry below the top; the stack ends as it began.
				// Expects this element's contextStack rule of the same key to have run first.
				Object top = digester.pop(stack);
				Object below = digester.isEmpty(stack) ? null : digester.peek(stack);
				digester.push(stack, top);
				// The outermost element has nothing below, so no call is made.
				if (below != null)
					MethodUtils.invokeMethod(digester.peek(), methodName, below);
			}
		}, false);
	}

	public DigestParserBuilder config(ParserConfig config) {
		config.config(this);
		return this;
	}

	public <T> IParser<T> build() {
		return build(null);
	}

	@SuppressWarnings("unchecked")
	public <T> IParser<T> build(final ClassLoader loader) {
		// Copied, so rules added to the builder after build() do not change this parser.
		final List<Entry> rules = Lists.newArrayList(entries);
		final EntityResolver resolver = entityResolver;
		return new IParser<T>() {
			@Override
			public T parse(InputStream in) throws Exception {
				// A fresh Digester and freshly made rules per call, since both hold state for one
				// document.
				Digester digester = new Digester();
				// Documents are not validated against a DTD.
				digester.setValidating(false);
				if (loader != null)
					digester.setClassLoader(loader);
				if (resolver != null)
					digester.setEntityResolver(resolver);
				// Rules are added in entries order, the order their begin methods run for an
				// element; Digester runs end methods in reverse.
				for (Entry e : rules)
					digester.addRule(e.pattern, e.rule.apply(digester));
				return (T) digester.parse(in);
			}
		};
	}

	private DigestParserBuilder add(Function<Digester, Rule> rule, boolean create) {
		// Every rule goes at the end, under the pattern current now.
		entries.add(new Entry(pattern, rule, create));
		return this;
	}

	/** Puts the link right after the pattern's last create rule, so its end runs last but the pop. */
	private DigestParserBuilder link(Function<Digester, Rule> rule) {
		// Without a create rule for the pattern, the link goes last.
		int at = entries.size();
		for (int i = entries.size() - 1; i >= 0; i--) {
			// Searching backwards finds the latest create rule when a pattern has several.
			if (entries.get(i).create && entries.get(i).pattern.equals(pattern)) {
				at = i + 1;
				break;
			}
		}
		// Each link goes right after the create rule, ahead of earlier links, so in the reversed
		// end order the earlier link still runs first.
		entries.add(at, new Entry(pattern, rule, false));
		return this;
	}
}
