/*
 * Starts one channel for the whole class and drives it over TCP: each test writes raw bytes, shuts
 * its output and reads the reply up to end of stream. The tests run in name order against that
 * shared channel, and d_ builds a separate one of its own.
 */
package mirevel.channel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.OutputStream;
import java.net.Socket;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import mirevel.engine.StandardChannel;

/**
 * A channel whose listener L runs process "main": it unpacks 3 bytes and calls connector X, which
 * sends them to listener L2 (process "echo", answering "ok" + request); Around wraps L, L2 and X (twice).
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ChannelTest {
	static final String DIR = "src/test/resources/channel/";
	static final String MODULES = "mirevel.engine.module.MsgLoggerFactoryModule,"
			+ "mirevel.engine.tpel.TpelChannelModule,mirevel.engine.tpel.TpelITFModule";
	/**
	 * Matches a reply whose ids vary: four id-plus-bracket openings around ok and the request,
	 * then four closing brackets, with %s standing for the request.
	 */
	static final String ANSWER = "CH\\d{13}\\[CH\\d{13}\\[okCH\\d{13}\\[CH\\d{13}\\[%s\\]\\]\\]\\]";
	static StandardChannel channel;

	@BeforeClass
	public static void start() throws Exception {
		channel = StandardChannel.createInstance(new String[] { "CH", DIR + "channel.xml", "TOOL", MODULES });
		channel.init();
		channel.start();
	}

	@AfterClass
	public static void stop() {
		channel.stop();
	}

	static Socket send(String request) throws Exception {
		Socket socket = new Socket("localhost", 19401);
		socket.setSoTimeout(10000);
		OutputStream out = socket.getOutputStream();
		out.write(request.getBytes());
		// Ends the request by sending end of stream to the peer, while the socket stays open for
		// reading the reply.
		socket.shutdownOutput();
		return socket;
	}

	static String reply(Socket socket) throws Exception {
		try (Socket s = socket) {
			return new String(s.getInputStream().readAllBytes());
		}
	}

	@Test
	public void a_requestRunsListenerConnectorAndInterceptors() throws Exception {
		// Only this first exchange pins exact ids, each CH plus 13 digits; the later tests match
		// them by pattern alone.
		assertEquals("CH0000000000001[CH0000000000002[okCH0000000000001[CH0000000000001[abc]]]]", reply(send("abc")));
	}

	@Test
	public void b_twoConnectionsAtOnce() throws Exception {
		// Both requests go out before either reply is read, and the second reply is read first, so
		// the channel has to serve two connections at once.
		Socket first = send("one"), second = send("two");
		assertTrue(reply(second).matches(String.format(ANSWER, "two")));
		assertTrue(reply(first).matches(String.format(ANSWER, "one")));
	}

	@Test
	public void c_failedMessageLeavesThePoolWorking() throws Exception {
		// Input x gives an empty reply, and a normal request right after it must still succeed.
		assertEquals("", reply(send("x")));
		assertTrue(reply(send("abc")).matches(String.format(ANSWER, "abc")));
	}

	@Test
	public void d_standaloneChannelStatesAndFailedProcess() throws Exception {
		StandardChannel proc = StandardChannel.createInstance(new String[] { "P", DIR + "proc.xml", "TOOL", MODULES });
		proc.init();
		assertEquals("WAIT", proc.getState());
		proc.start();
		assertEquals("RUNNABLE", proc.getState());
		// A failed process returns text starting with error: plus a non-empty message; the answer
		// is passed as the assertion message so that it shows on failure.
		String answer = proc.process(new String[] { "P1", "APP", "P", "DEBUG" }, "<ROOT><IN>a</IN></ROOT>");
		assertTrue(answer, answer.startsWith("error:") && answer.length() > 6);
		proc.stop();
		assertEquals("STOP", proc.getState());
	}
}
