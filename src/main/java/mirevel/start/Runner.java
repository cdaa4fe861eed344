package mirevel.start;

import com.google.common.collect.Lists;
import com.google.common.io.ByteStreams;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.util.List;
import java.util.Map;

/**
 * Builds java command lines and runs them as child processes.
 */
public class Runner {

	/**
	 * java [jvmArgs] -cp classpath mainClass args; the current java when javaHome is null.
	 */
	public static List<String> buildCommandLine(String javaHome, List<String> jvmArgs,
			Classpath classpath, String mainClass, List<String> args) {
		// This JVM's java.home, so the child runs on the same runtime.
		String home = javaHome == null ? System.getProperty("java.home") : javaHome;
		List<String> cmd = Lists.newArrayList(home + File.separator + "bin" + File.separator + "java");
		if (jvmArgs != null) {
			cmd.addAll(jvmArgs);
		}
		cmd.add("-cp");
		cmd.add(classpath.toString());
		cmd.add(mainClass);
		// args must not be null, unlike jvmArgs.
		cmd.addAll(args);
		return cmd;
	}

	/**
	 * Starts cmd in dir, with env added to the inherited environment when not null; daemon threads
	 * copy its output to out and err.
	 */
	public static Process runCmd(List<String> cmd, File dir, PrintStream out, PrintStream err,
			Map<String, String> env) throws IOException {
		ProcessBuilder builder = new ProcessBuilder(cmd).directory(dir);
		if (env != null) {
			// Entries of env replace inherited variables of the same name.
			builder.environment().putAll(env);
		}
		Process process = builder.start();
		// Both streams are drained at once, since an unread pipe can fill and stall the child.
		copy(process.getInputStream(), out);
		copy(process.getErrorStream(), err);
		return process;
	}

	private static void copy(final InputStream in, final PrintStream out) {
		Thread t = new Thread(() -> {
			try {
				ByteStreams.copy(in, out);
			} catch (IOException e) {
				// the process ended
			}
		});
		// Daemon, so a copying thread never keeps this JVM from exiting.
		t.setDaemon(true);
		t.start();
	}
}
