package mirevel;

/**
 * A pack destination that wraps the pack run.
 */
public interface RunnableFilter {
	/**
	 * action is the pack run; an implementation runs it itself, around whatever it wraps.
	 */
	void run(Runnable action);
}
