package mirevel.util;

import com.google.common.base.Supplier;

import java.io.File;

/**
 * Supplies the object parsed from a file. With checking on, get() first re-parses (create()) when
 * checkReload() sees the file changed since it was last seen.
 */
public abstract class ReloadableSupplier<T> implements Supplier<T> {
	protected volatile T ref;
	private final File file;
	private final boolean check;
	private long lastModified;

	public ReloadableSupplier(T initial, File file, boolean check) {
		this.ref = initial;
		this.file = file;
		this.check = check;
		this.lastModified = file.lastModified();
	}

	/**
	 * Re-parses the file into ref; a failed parse keeps ref as it was.
	 */
	public abstract void create();

	public boolean checkReload() {
		// Any change counts, even a timestamp moving back; a deleted file reads 0 and also counts.
		return file.lastModified() != lastModified;
	}

	@Override
	public T get() {
		if (check) {
			// Locked so only one thread re-parses; the others wait and then return the new ref.
			synchronized (this) {
				if (checkReload()) {
					// The stamp is taken before create(), so a failed parse is retried only after
					// the file changes again.
					lastModified = file.lastModified();
					create();
				}
			}
		}
		return ref;
	}
}
