package mirevel.start;

import java.io.File;
import java.lang.reflect.Method;
import java.util.Arrays;

import net.mirevel.tds.TDS;

import mirevel.core.Stage;
import mirevel.core.impl.ServerImpl;
import mirevel.engine.AbstractApp;
import mirevel.engine.AppEngine;
import mirevel.engine.tpel.TpelApp;
import mirevel.log.ILog;
import mirevel.log.Loggers;
import mirevel.util.ResourceLocator;

/**
 * Starts a server: args[0] the server root, args[1] the stage (PRODUCTION when absent). Every
 * folder under the root that holds app.xml is an app named after it.
 */
public class TdStart {
	private static final ILog LOG = Loggers.consoleLogger("TdStart", "INFO");

	public static void main(String[] args) throws Exception {
		// The stage name must match a Stage constant exactly; otherwise valueOf throws
		// IllegalArgumentException.
		final ServerImpl server = start(args[0], args.length > 1 ? Stage.valueOf(args[1]) : Stage.PRODUCTION);
		Runtime.getRuntime().addShutdownHook(new Thread() {
			@Override
			public void run() {
				// Runs on normal exit or an interrupt signal, stopping the apps.
				server.stop();
			}
		});
		// A thread joining itself never returns, keeping main alive while the apps run on other
		// threads.
		Thread.currentThread().join();
	}

	/**
	 * Starts every app under root; an app that fails to start is logged and left out.
	 */
	public static ServerImpl start(String root, Stage stage) {
		ServerImpl server = new ServerImpl(new ResourceLocator(root), stage);
		// Set before any app starts, so startup code sees the platform as running.
		TDS.setRunningSts(true);
		// root must be an existing folder; listFiles returns null otherwise.
		File[] dirs = new File(root).listFiles();
		// Sorted so apps start in name order on every run.
		Arrays.sort(dirs);
		for (File dir : dirs) {
			if (new File(dir, "app.xml").isFile()) {
				try {
					startApp(server, dir);
				} catch (Exception e) {
					LOG.error(e, "应用%s启动失败!", dir.getName());
				}
			}
		}
		return server;
	}

	/**
	 * Configures the app of folder dir (a broken file fails here, named in the exception), inits
	 * it, registers it on the server and starts it.
	 */
	public static AbstractApp startApp(ServerImpl server, File dir) throws Exception {
		AbstractApp app = new TpelApp(server, dir.getName(), new ResourceLocator(dir.getPath()));
		LOG.info("装载应用%s : %s", dir.getName(), dir.getAbsolutePath());
		app.config();
		app.init();
		// Registered only after config and init succeed, so a failing app never reaches the
		// engine; it starts once registered.
		server.getInstance(AppEngine.class).addApp(app);
		app.start();
		LOG.info("应用%s已启动", dir.getName());
		return app;
	}

	/**
	 * Calls className's static createInstance(String[]) through loader.
	 */
	public static Object invokeCreateInstance(ClassLoader loader, String className, String[] args) throws Exception {
		Method m = loader.loadClass(className).getMethod("createInstance", String[].class);
		// The cast passes args as the single parameter instead of spreading it as varargs.
		return m.invoke(null, (Object) args);
	}
}
