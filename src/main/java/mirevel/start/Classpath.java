package mirevel.start;

import com.google.common.collect.Lists;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Stream;

import org.apache.commons.lang.StringUtils;

/**
 * The classpath of a child JVM, built from jars and directories.
 */
public class Classpath {
	private final List<String> components = Lists.newArrayList();

	/**
	 * Adds every *.jar in dir, and in its subfolders when recursive; a missing dir adds nothing.
	 */
	public void addJars(File dir, boolean recursive) throws IOException {
		if (!dir.isDirectory()) {
			return;
		}
		// Depth 1 covers only dir's direct entries; MAX_VALUE walks every level.
		try (Stream<Path> paths = Files.walk(dir.toPath(), recursive ? Integer.MAX_VALUE : 1)) {
			// Sorted by path so the jar order, and so class lookup order, is the same on every
			// run.
			paths.filter(p -> p.toString().endsWith(".jar")).sorted()
					.forEach(p -> addComponent(p.toFile()));
		}
	}

	public void addComponent(File file) {
		// Stored absolute so the child JVM finds it whatever its working directory.
		components.add(file.getAbsolutePath());
	}

	public void addComponent(String path) {
		components.add(path);
	}

	/**
	 * The components joined with File.pathSeparator, as java -cp takes them.
	 */
	@Override
	public String toString() {
		return StringUtils.join(components, File.pathSeparator);
	}
}
