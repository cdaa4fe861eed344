package mirevel.engine.context;

import java.util.List;
import java.util.concurrent.Callable;

import mirevel.engine.tags.action.Para;

/**
 * An atom function: bound to the paras of a <do func>, it gives the call that Do runs.
 */
public interface IAtomFunction {
	Callable<Integer> get(List<Para> paras);
}
