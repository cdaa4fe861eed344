package mirevel.log;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import mirevel.engine.StandardChannel;

/**
 * A message's lines: buffered, then written at the transaction's level to trc/yyyyMM/dd/<id>.trc
 * and the channel's daily log; in TOOL to the console.
 */
public class MsgLogTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** Runs message MSG1 through a channel rooted at root, as a remote channel's child does. */
	private void process(File root, String stage) throws Exception {
		for (String f : new String[] { "msglog.xml", "msglog.itf" }) {
			Files.copy(getClass().getResourceAsStream("/log/" + f), new File(root, f).toPath());
		}
		String dir = System.getProperty("user.dir");
		// Files are copied into root and user.dir points there for the run. It is restored in
		// finally because user.dir is JVM-wide and other tests see it.
		System.setProperty("user.dir", root.getPath());
		try {
			StandardChannel channel = StandardChannel.createInstance(new String[] { "LOGCH", "msglog.xml", stage,
					"mirevel.engine.module.MsgLoggerFactoryModule,mirevel.engine.tpel.TpelChannelModule,mirevel.engine.tpel.TpelITFModule" });
			channel.init();
			channel.process(new String[] { "MSG1", "app", "LOGCH", "DEBUG" }, "<ROOT/>");
		} finally {
			System.setProperty("user.dir", dir);
		}
	}

	private static String read(File root, String path) throws Exception {
		// DAY in path becomes the current month and day as yyyyMM/dd, the folder layout of trc and
		// log.
		String day = new SimpleDateFormat("yyyyMM/dd").format(new Date());
		return new String(Files.readAllBytes(new File(root, path.replace("DAY", day)).toPath()), StandardCharsets.UTF_8);
	}

	@Test
	public void productionWritesTrcAtTransactionLevel() throws Exception {
		File root = tmp.getRoot();
		process(root, "PRODUCTION");
		String trc = read(root, "trc/DAY/MSG1.trc");
		// the error logged before the transaction set WARN is kept, info lines before and after are not
		assertTrue(trc, trc.contains("ERROR [MSG1] 没有找到交易码[NOPE]"));
		assertFalse(trc, trc.contains("执行 Set"));
		assertTrue(read(root, "log/DAY/channel-LOGCH.log").contains("没有找到交易码[NOPE]"));
	}

	@Test
	public void toolPrintsToConsole() throws Exception {
		File root = tmp.getRoot();
		PrintStream out = System.out;
		ByteArrayOutputStream console = new ByteArrayOutputStream();
		// The expected console text holds Chinese, so output is captured as UTF-8 and decoded the
		// same way. System.out is restored in finally even if processing throws.
		System.setOut(new PrintStream(console, true, "UTF-8"));
		try {
			process(root, "TOOL");
		} finally {
			System.setOut(out);
		}
		String text = console.toString("UTF-8");
		assertTrue(text, text.contains("[MSG1] 没有找到交易码[NOPE]") && text.contains("value=[before, 100%]"));
		assertFalse(text.contains("value=[after]"));
		// In TOOL, lines go to the console only, so no trc folder is created.
		assertFalse(new File(root, "trc").exists());
	}
}
