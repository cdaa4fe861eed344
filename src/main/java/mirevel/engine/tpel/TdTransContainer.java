package mirevel.engine.tpel;

import com.google.common.base.Supplier;
import com.google.common.collect.Maps;

import java.util.Map;

import mirevel.app.ITransContainer;
import mirevel.context.Context;
import mirevel.core.DynObject;
import mirevel.engine.tags.container.CTLApplication;

/**
 * The transactions of an app: one CTLApplication supplier per CTL file, asked in the order the
 * files were added.
 */
public class TdTransContainer implements ITransContainer {
	private final Map<String, Supplier<CTLApplication>> suppliers = Maps.newLinkedHashMap();
	private final DynObject app;

	public TdTransContainer(DynObject app) {
		this.app = app;
	}

	public void addSupplier(String file, Supplier<CTLApplication> supplier) {
		// Re-adding a file replaces its supplier and keeps its old place in the order.
		suppliers.put(file, supplier);
	}

	/**
	 * Asks each CTLApplication through its supplier, so a reloaded file is seen; a reload parses
	 * within the app, whoever asks.
	 */
	@Override
	public Runnable getTransaction(String code) {
		// Exited in finally, also when a supplier throws or a match returns early.
		Context.enter(app);
		try {
			for (Supplier<CTLApplication> supplier : suppliers.values()) {
				// The first file that knows the code wins: with the same code in two files, the
				// earlier-added one is used.
				Runnable transaction = supplier.get().getTransaction(code);
				if (transaction != null) {
					return transaction;
				}
			}
			return null;
		} finally {
			Context.exit();
		}
	}
}
