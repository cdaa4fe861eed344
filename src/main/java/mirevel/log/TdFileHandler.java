package mirevel.log;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;

import com.google.common.base.Supplier;

/**
 * Appends each line to the file the supplier gives at that moment (e.g. one per day).
 */
public class TdFileHandler implements ILogHandler {
	private final Supplier<File> fileSupplier;

	public TdFileHandler(Supplier<File> fileSupplier) {
		this.fileSupplier = fileSupplier;
	}

	@Override
	public synchronized void publish(TdLoggerLevel level, String line) {
		try {
			Files.write(fileSupplier.get().toPath(), (line + System.lineSeparator()).getBytes(StandardCharsets.UTF_8),
					StandardOpenOption.CREATE, StandardOpenOption.APPEND);
		} catch (IOException e) {
			// A failed write reaches the logging caller as an unchecked exception.
			throw new UncheckedIOException(e);
		}
	}
}
