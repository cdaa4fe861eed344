/*
 * Starts a channel in a child JVM through MsgPackRunner and checks it from this JVM. The first
 * test waits until the child's msgpack-rpc port accepts connections, then drives IChannel through
 * a client proxy. The second test starts the runner with class names that cannot be loaded and
 * reads the child's stderr. dir() supplies the child's working folder and classpath() supplies its
 * class path.
 */
package mirevel.channel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import mirevel.MsgPackRunner;
import mirevel.app.IChannel;
import mirevel.rpc.Client;
import mirevel.rpc.msgpack.MsgPackClientFactory;
import mirevel.start.Classpath;
import mirevel.start.Runner;

/**
 * A channel in a child JVM (MsgPackRunner), driven through msgpack-rpc.
 */
public class MsgPackRunnerTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** The child runs in a temporary folder holding the channel file (its logs go there). */
	File dir() throws Exception {
		// Files.copy without a replace option throws if proc.xml already exists, so each test may
		// call dir() only once; the second test calls it before its loop for that reason.
		Files.copy(Paths.get(ChannelTest.DIR, "proc.xml"), tmp.getRoot().toPath().resolve("proc.xml"));
		return tmp.getRoot();
	}

	static Classpath classpath() {
		Classpath classpath = new Classpath();
		// The child gets this JVM's whole class path, so it can load the channel, the modules and
		// the test resources that the test itself sees.
		classpath.addComponent(System.getProperty("java.class.path"));
		return classpath;
	}

	@Test
	public void remoteChannelAnswers() throws Exception {
		int port;
		// Port 0 makes the OS choose a free port. The socket is closed before the child binds, so
		// the port is only likely to still be free.
		try (ServerSocket free = new ServerSocket(0)) {
			port = free.getLocalPort();
		}
		Process child = MsgPackRunner.createProcess(classpath(), port, dir(), "mirevel.engine.StandardChannel",
				"mirevel.app.IChannel", "R", "proc.xml", "TOOL", ChannelTest.MODULES);
		Client client = null;
		try {
			// The loop polls every 200 ms for up to 30 s. A refused probe is swallowed and retried
			// until the deadline, when the assertion fails. The client is only created once a
			// plain socket connects.
			for (long end = System.currentTimeMillis() + 30000; client == null; Thread.sleep(200)) {
				try (Socket probe = new Socket("localhost", port)) {
					client = new MsgPackClientFactory().createClient("localhost", port);
				} catch (Exception e) {
					assertTrue("child not listening", System.currentTimeMillis() < end);
				}
			}
			IChannel channel = client.proxy(IChannel.class);
			channel.init();
			channel.start();
			// The body goes in with a four-element header array. The answer must be the same body
			// with a C node added.
			assertEquals("<ROOT><IN>abcde</IN><C>ab</C></ROOT>",
					channel.process(new String[] { "R1", "APP", "R", "DEBUG" }, "<ROOT><IN>abcde</IN></ROOT>"));
			channel.stop();
		} finally {
			if (client != null) {
				client.close();
			}
			// The child is destroyed even when an assertion fails, so no JVM outlives the test
			// holding the port.
			child.destroy();
		}
	}

	/**
	 * Both print the missing class and end the child.
	 */
	@Test
	public void unknownInstanceOrProtocolPrintsItsError() throws Exception {
		File folder = dir();
		for (String[] c : new String[][] { { "no.SuchChannel", "mirevel.app.IChannel" },
				{ "mirevel.engine.StandardChannel", "no.SuchProtocol" } }) {
			ByteArrayOutputStream err = new ByteArrayOutputStream();
			// Port "0" is passed as text. The second and third arguments are the instance and
			// protocol class names under test. Stderr is captured in memory so the loop below can
			// search it.
			Process child = Runner.runCmd(Runner.buildCommandLine(null, null, classpath(), "mirevel.MsgPackRunner",
					Arrays.asList("0", c[0], c[1], "R", "proc.xml", "TOOL")), folder, System.out, new PrintStream(err), null);
			try {
				// The test waits up to 60 s for stderr to name the "no.Such" class, and then
				// expects the child to exit on its own within 30 s.
				for (long end = System.currentTimeMillis() + 60000; !err.toString().contains("no.Such"); Thread.sleep(100)) {
					assertTrue(err.toString(), System.currentTimeMillis() < end);
				}
				assertTrue(child.waitFor(30, TimeUnit.SECONDS));
			} finally {
				child.destroy();
			}
		}
	}
}
