package mirevel.log;

import java.io.File;

import com.google.common.base.Supplier;

/**
 * Appends to the named file; its folders are made on the first write.
 */
public class TdDynFileHandler extends TdFileHandler {
	public TdDynFileHandler(String fileName) {
		super(new Supplier<File>() {
			private boolean made;

			@Override
			public File get() {
				File file = new File(fileName);
				// Only the first get makes the folders; later calls skip mkdirs even if the folder
				// is removed.
				if (!made) {
					file.getAbsoluteFile().getParentFile().mkdirs();
					made = true;
				}
				return file;
			}
		});
	}
}
