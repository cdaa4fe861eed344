/*
 * Starts a server from a copy of example/server in a temporary folder through TdStart.start, then
 * drives the demo app either over a real TCP socket on 19101 or by calling the svc channel's
 * process directly. The tests check replies, log contents, error texts, reloading of edited files
 * according to the Stage, and a remote channel running in a child JVM. A plain ServerSocket on
 * 19102 stands in for the backend that called services reach. After each test, stop shuts down the
 * server and the backend. Because the ports are fixed, two of these tests cannot run at the same
 * time.
 */
package mirevel.start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import mirevel.core.Stage;
import mirevel.core.impl.ServerImpl;
import mirevel.engine.AppEngine;
import mirevel.engine.tpel.TdChannelContainer;

/**
 * Starts a copy of example/server (app "demo"; TCP on 19101, its backend on 19102).
 */
public class TdStartTest {
	/**
	 * Each test gets a new empty folder, which copy needs, since Files.copy throws if the target
	 * already exists.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	private ServerImpl server;
	private ServerSocket backend;

	/**
	 * Either field may be null, for example when a test has no backend or has already stopped the
	 * server itself; stopping the server frees 19101 for the next test.
	 */
	@After
	public void stop() throws IOException {
		if (server != null) {
			server.stop();
		}
		if (backend != null) {
			backend.close();
		}
	}

	@Test
	public void startsTheExampleAndAnswersOverTcp() throws Exception {
		start(Stage.TOOL);
		assertEquals("0000hello Bob from DEMO", tcp("hello   Bob"));
		// The log lies under subfolders of demo/log, so the tree is walked; get throws
		// NoSuchElementException if no app-demo.log was written.
		try (Stream<Path> logs = Files.walk(tmp.getRoot().toPath().resolve("demo/log"))) {
			String log = read(logs.filter(p -> p.endsWith("app-demo.log")).findFirst().get().toFile());
			assertTrue(log.contains("ctl/demo.xml") && log.contains("channel/tcp.xml") && log.contains("channel/host.xml"));
		}
	}

	@Test
	public void aChannelsMaxThreadsAloneLowersThePoolsCoreSize() throws Exception {
		copy();
		// Adds max_threads="2" as the channel element's first attribute; the test only checks that
		// the channel still answers with that setting.
		edit("channel/tcp.xml", "<channel ", "<channel max_threads=\"2\" ");
		server = TdStart.start(tmp.getRoot().getPath(), Stage.TOOL);
		assertEquals("0000hello Bob from DEMO", tcp("hello   Bob"));
	}

	@Test
	public void brokenCtlStopsTheAppNamingTheFile() throws Exception {
		copy();
		edit("ctl/demo.xml", "putresponse", "nosuch");
		PrintStream out = System.out;
		ByteArrayOutputStream console = new ByteArrayOutputStream();
		// No charset is given here or in console.toString(), so both use the platform default.
		System.setOut(new PrintStream(console, true));
		try {
			server = TdStart.start(tmp.getRoot().getPath(), Stage.TOOL);
		} finally {
			System.setOut(out);
		}
		// start still returns a server when the app fails to load; only getApp("demo") is null.
		assertNull(server.getInstance(AppEngine.class).getApp("demo"));
		assertTrue(console.toString().contains("解析文件ctl/demo.xml出错"));
	}

	@Test
	public void attributesOfTheAppReachTransactionsWhichMayOverrideThem() throws Exception {
		start(Stage.TOOL);
		assertTrue(call("hello", "").contains("<RspMsg>hello Ann from DEMO</RspMsg>"));
		assertTrue(call("hi", "").contains("<RspMsg>hi Ann from DEMO</RspMsg>"));
	}

	@Test
	public void callChannelRunsAnotherChannelOnTheMessage() throws Exception {
		start(Stage.TOOL);
		// a failed call answers 9999 with its error
		assertTrue(call("ask", "").contains("<RspCod>9999</RspCod><RspMsg>java.net.ConnectException"));
		// Before this line nothing listens on 19102, which is what made the first call fail; a
		// delay of 0 answers at once.
		backend(0);
		assertTrue(call("ask", "").contains("<RspMsg>backend says ANN</RspMsg>"));
	}

	@Test
	public void putResponseAnswersBeforeTheServiceEndsAndALateServiceTimesOut() throws Exception {
		start(Stage.TOOL);
		backend(3000);
		long t = System.currentTimeMillis();
		// The backend holds each reply for 3000 ms, yet the early reply must arrive within 2000
		// ms.
		assertTrue(call("early", "<TIMEOUT>2</TIMEOUT>").contains("<RspCod>0000</RspCod><RspMsg>early</RspMsg>"));
		assertTrue(System.currentTimeMillis() - t < 2000);
		// A TIMEOUT of 1 is shorter than the backend's 3000 ms delay, so the service call times
		// out.
		assertEquals("error:[T1]CallService超时!", call("ask", "<TIMEOUT>1</TIMEOUT>"));
	}

	@Test
	public void unknownServiceOrAppFailsWithItsName() throws Exception {
		start(Stage.TOOL);
		assertEquals("error:未找到交易nosuch", call("nosuch", ""));
		assertEquals("error:未找到应用noapp", call("hi", "<APP>noapp</APP>"));
	}

	@Test
	public void changedFilesAreReloadedOutsideProductionAndABadReloadKeepsTheOld() throws Exception {
		start(Stage.TOOL);
		// edit moves the file's modified time forward, so a check that compares times will see the
		// change.
		edit("ctl/demo.xml", "' from '", "' at '");
		assertTrue(call("hello", "").contains("<RspMsg>hello Ann at DEMO</RspMsg>"));
		edit("ctl/more.xml", ">hi<", ">hey<");
		assertTrue(call("hi", "").contains("<RspMsg>hey Ann from DEMO</RspMsg>"));
		// Removing the closing tag breaks demo.xml; the reply still says " at ", so the version
		// loaded at 357 stays in use.
		edit("ctl/demo.xml", "</application>", "");
		assertTrue(call("hello", "").contains("<RspMsg>hello Ann at DEMO</RspMsg>"));
	}

	@Test
	public void productionDoesNotReload() throws Exception {
		start(Stage.PRODUCTION);
		edit("ctl/demo.xml", "' from '", "' at '");
		assertTrue(call("hello", "").contains("<RspMsg>hello Ann from DEMO</RspMsg>"));
	}

	@Test
	public void remoteChannelRunsInAChildJvmUntilTheServerStops() throws Exception {
		copy();
		Path root = tmp.getRoot().toPath();
		// the child's classpath: lib/*.jar and classes/ of the server root
		Files.createDirectories(root.resolve("lib"));
		// Jar entries of this JVM's classpath are linked into lib/, and a directory ending in
		// "classes" is linked as classes/; this needs a file system that allows symbolic links.
		for (String entry : System.getProperty("java.class.path").split(File.pathSeparator)) {
			Path p = Paths.get(entry).toAbsolutePath();
			if (entry.endsWith(".jar")) {
				Files.createSymbolicLink(root.resolve("lib").resolve(p.getFileName()), p);
			} else if (p.endsWith("classes")) {
				Files.createSymbolicLink(root.resolve("classes"), p);
			}
		}
		String remote = "<channel name=\"remote\" file=\"channel/remote.xml\" port=\"19103\"/>";
		// Turns the commented-out remote channel in demo/app.xml into a live element.
		edit("app.xml", "<!-- " + remote + " -->", remote);
		server = TdStart.start(root.toString(), Stage.TOOL);
		assertTrue(call("far", "").contains("<RspMsg>remote Ann</RspMsg>"));
		// the child answers "error:..." for nobody, which fails the call: 9999 with that text
		assertTrue(call("far", "<NAME>nobody</NAME>").contains("<RspCod>9999</RspCod><RspMsg>error:"));
		server.stop();
		// Set to null so stop() in @After does not stop the server a second time.
		server = null;
		// Polls every 100 ms for up to 10 s until this JVM has no live child process.
		for (long end = System.currentTimeMillis() + 10000; ProcessHandle.current().children()
				.anyMatch(ProcessHandle::isAlive); Thread.sleep(100)) {
			assertTrue("the child still runs", System.currentTimeMillis() < end);
		}
	}

	private void start(Stage stage) throws IOException {
		copy();
		server = TdStart.start(tmp.getRoot().getPath(), stage);
	}

	/** Runs the svc channel (callservice SVC) on a message with SVC, more, then NAME Ann. */
	private String call(String svc, String more) {
		// more is placed before NAME Ann, so extra elements such as TIMEOUT, APP or another NAME
		// come first in the ROOT body.
		return server.getInstance(AppEngine.class).getApp("demo").getInstance(TdChannelContainer.class)
				.getChannel("svc").process(new String[] { "T1", "demo", "svc", "INFO" },
						"<ROOT><SVC>" + svc + "</SVC>" + more + "<NAME>Ann</NAME></ROOT>");
	}

	/** Sends request to the tcp channel on 19101 and returns its reply. */
	private static String tcp(String request) throws IOException {
		try (Socket socket = new Socket(InetAddress.getLoopbackAddress(), 19101)) {
			// A 10 s read timeout makes a hung channel fail the test instead of blocking it.
			socket.setSoTimeout(10000);
			socket.getOutputStream().write(request.getBytes());
			// The half-close marks the end of the request; the listener's readAllBytes waits for
			// it.
			socket.shutdownOutput();
			return new String(socket.getInputStream().readAllBytes());
		}
	}

	/** A backend on 19102 answering each request upper-cased after delay ms. */
	private void backend(long delay) throws IOException {
		backend = new ServerSocket(19102, 50, InetAddress.getLoopbackAddress());
		Thread thread = new Thread(() -> {
			try {
				// Connections are served one at a time, so a second request waits behind a delayed
				// one.
				while (true) {
					try (Socket socket = backend.accept()) {
						byte[] request = socket.getInputStream().readAllBytes();
						Thread.sleep(delay);
						socket.getOutputStream().write(new String(request).toUpperCase().getBytes());
					}
				}
			} catch (Exception e) {
				// closed by stop()
			}
		});
		// A daemon thread does not keep the JVM alive; the loop ends when stop closes the socket
		// and accept throws.
		thread.setDaemon(true);
		thread.start();
	}

	private void copy() throws IOException {
		Path from = Paths.get("example/server");
		try (Stream<Path> files = Files.walk(from)) {
			for (Path p : files.collect(Collectors.toList())) {
				// Files.walk lists each directory before its contents, so createDirectories always
				// runs before the files inside it are copied.
				Path to = tmp.getRoot().toPath().resolve(from.relativize(p).toString());
				if (Files.isDirectory(p)) {
					Files.createDirectories(to);
				} else {
					Files.copy(p, to);
				}
			}
		}
	}

	/** Replaces text in an app file, moving its time on so the change is seen. */
	private void edit(String path, String from, String to) throws IOException {
		File file = new File(tmp.getRoot(), "demo/" + path);
		long time = file.lastModified();
		Files.write(file.toPath(), read(file).replace(from, to).getBytes(StandardCharsets.UTF_8));
		// The new time is the old time plus 2000 ms, not the write time, so it always exceeds what
		// was seen before; two edits of demo.xml give T+2000, then T+4000.
		file.setLastModified(time + 2000);
	}

	private static String read(File file) throws IOException {
		// The app files hold non-ASCII text, so they are read and written as UTF-8 on both sides.
		return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
	}
}
