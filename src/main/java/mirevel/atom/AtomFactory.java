package mirevel.atom;

import com.google.common.base.Supplier;
import com.google.common.base.Suppliers;
import com.google.common.base.Throwables;
import com.google.common.collect.Lists;

import java.lang.annotation.Annotation;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.List;
import java.util.concurrent.Callable;

import javax.inject.Named;

import mirevel.Injector;
import mirevel.annotations.Optional;
import mirevel.engine.context.Err;
import mirevel.engine.context.IAtomFunction;
import mirevel.engine.context.Msg;
import mirevel.engine.tags.action.Para;

/**
 * Makes atom functions (the targets of <do func="..">) from classes and from static methods.
 */
public class AtomFactory {

	/**
	 * get(paras) makes a new instance of atomClass (injected when an Injector is given), sets each
	 * para through the one-argument setter of its name (case ignored) and returns the instance,
	 * which must be a Callable<Integer>.
	 */
	public static IAtomFunction classToAtom(final Class<?> atomClass, final Object injectorOrNull) {
		// Each get makes a new atom instance, so paras set on one call never carry over into
		// another.
		return new IAtomFunction() {
			@SuppressWarnings("unchecked")
			@Override
			public Callable<Integer> get(List<Para> paras) {
				try {
					Object atom = atomClass.getConstructor().newInstance();
					// Injection runs before the paras are set, so setters can use injected fields.
					if (injectorOrNull != null)
						((Injector) injectorOrNull).inject(atom);
					for (Para para : paras)
						setPara(atom, para);
					// An atom class that is not a Callable fails here with a ClassCastException.
					return (Callable<Integer>) atom;
				} catch (InvocationTargetException e) {
					// Unwraps the constructor's own exception.
					throw Throwables.propagate(e.getCause());
				} catch (Exception e) {
					throw Throwables.propagate(e);
				}
			}
		};
	}

	/**
	 * A String setter gets the para's value; a Supplier setter gets a Supplier of it (of its expr
	 * evaluated at call time when expr is given). An unknown para is a load error.
	 */
	private static void setPara(Object atom, Para para) throws Exception {
		for (Method m : atom.getClass().getMethods()) {
			// The first matching setter in getMethods order wins; same-named overloads are not
			// told apart.
			if (m.getName().equalsIgnoreCase("set" + para.getName()) && m.getParameterTypes().length == 1) {
				// A Supplier setter gets a Supplier; any other setter gets the String value as it
				// is.
				if (Supplier.class.isAssignableFrom(m.getParameterTypes()[0]))
					m.invoke(atom, supplier(para, typeArgument(m.getGenericParameterTypes()[0])));
				else
					m.invoke(atom, para.getValue());
				return;
			}
		}
		// Recorded rather than thrown, so every unknown para of a load is reported together.
		Err.addError("原子函数%s没有参数%s", atom.getClass().getName(), para.getName());
	}

	/** The class a Supplier<X> parameter asks for, or null for a raw Supplier. */
	private static Class<?> typeArgument(Type type) {
		if (type instanceof ParameterizedType) {
			// Only the first type argument counts; a wildcard or type variable is not a Class, so
			// Supplier<? extends X> gives null.
			Type arg = ((ParameterizedType) type).getActualTypeArguments()[0];
			if (arg instanceof Class)
				return (Class<?>) arg;
		}
		return null;
	}

	/**
	 * The para's value; or, when expr is given, its expression (parsed now) evaluated on every
	 * get, converted to type unless type is null.
	 */
	private static Supplier<Object> supplier(Para para, final Class<?> type) {
		if (para.getExpr() == null)
			return Suppliers.ofInstance((Object) para.getValue());
		// Parsed once when the atom is built; only the evaluation repeats on each get.
		final Object exp = Msg.parseExp(para.getExpr());
		return new Supplier<Object>() {
			@Override
			public Object get() {
				// Evaluated at get time, so the value comes from the context current when get is
				// called.
				return type == null ? Msg.getExpValue(exp) : Msg.getExpValue(exp, type);
			}

			@Override
			public String toString() {
				// Shows the expression, since no value exists until get.
				return exp.toString();
			}
		};
	}

	/**
	 * An atom calling the static method m: each parameter, named by its @Named, takes the para of
	 * that name (an @Optional one may be absent and is then null; a missing required one is a load
	 * error). The Callable returns the method's int.
	 */
	public static IAtomFunction methodToAtom(final Method m) {
		return new IAtomFunction() {
			@Override
			public Callable<Integer> get(List<Para> paras) {
				final List<Supplier<Object>> args = Lists.newArrayList();
				Annotation[][] annotations = m.getParameterAnnotations();
				// One supplier per parameter, in parameter order, so args lines up with the invoke
				// argument array.
				for (int i = 0; i < annotations.length; i++) {
					String name = null;
					boolean optional = false;
					for (Annotation a : annotations[i]) {
						// A parameter without @Named keeps a null name and matches no para.
						if (a instanceof Named)
							name = ((Named) a).value();
						optional |= a instanceof Optional;
					}
					Para para = null;
					for (Para p : paras) {
						// With duplicate para names the last one wins.
						if (p.getName().equals(name))
							para = p;
					}
					// The supplier is still added after the error, so later parameters keep their
					// positions.
					if (para == null && !optional)
						Err.addError("%s缺少参数%s", m.getName(), name);
					// The parameter's declared type is the conversion target for an expression
					// value.
					args.add(para == null ? Suppliers.ofInstance(null) : supplier(para, m.getParameterTypes()[i]));
				}
				return new Callable<Integer>() {
					@Override
					public Integer call() throws Exception {
						// Values are read on every call, so expression paras are evaluated again
						// each time the atom runs.
						Object[] values = new Object[args.size()];
						for (int i = 0; i < values.length; i++)
							values[i] = args.get(i).get();
						try {
							// The null receiver means m must be static; invoke boxes an int
							// result, so the cast to Integer holds.
							return (Integer) m.invoke(null, values);
						} catch (InvocationTargetException e) {
							// Rethrows the method's own exception unwrapped; only a Throwable that
							// is neither an Exception nor unchecked reaches throw e.
							Throwables.throwIfInstanceOf(e.getCause(), Exception.class);
							Throwables.throwIfUnchecked(e.getCause());
							throw e;
						}
					}
				};
			}
		};
	}
}
