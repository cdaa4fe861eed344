package mirevel.engine;

import org.dom4j.Element;

import mirevel.app.IApp;
import mirevel.app.ITransContainer;
import mirevel.core.DynObject;
import mirevel.core.DynObjectConfig;
import mirevel.core.impl.ServiceContainer;
import mirevel.engine.tpel.TdChannelContainer;
import mirevel.engine.tpel.TdTransContainer;
import mirevel.exception.ErrorsException;
import mirevel.log.IDailyLog;
import mirevel.log.ILog;
import mirevel.log.LogFactory;
import mirevel.util.ResourceLocator;
import mirevel.util.TdThreadPool;

/**
 * An app: a folder with app.xml (its Element), its transactions and channels. It runs submitted
 * work on its own pool; its init/start/stop include its channels.
 */
public abstract class AbstractApp extends ServiceContainer implements IApp {
	private final TdThreadPool pool = new TdThreadPool();

	protected AbstractApp(DynObject server, String name, ResourceLocator locator) {
		super(name);
		// The server is the prototype, so what the app doesn't hold, such as the Stage, is read
		// from the server.
		setPrototype(server);
		setInstance(IApp.class, this);
		setInstance(ResourceLocator.class, locator);
		setInstance(Element.class, locator.getXML("app.xml"));
		setInstance(ITransContainer.class, new TdTransContainer(this));
		TdChannelContainer channels = new TdChannelContainer();
		setInstance(TdChannelContainer.class, channels);
		// As a component, the channels follow the app's init, start and stop.
		configEvent(channels);
	}

	/**
	 * The configuration modules of this kind of app, in the order they run.
	 */
	protected abstract Class<?>[] modules();

	/**
	 * Configures the app with its modules, logging to a daily log of its own.
	 */
	public void config() throws ErrorsException {
		IDailyLog log = getInstance(LogFactory.class).createDailyLog("app-" + name, "INFO");
		// Set before configuring, so modules asking for ILog get this log.
		setLogger(log);
		setInstance(ILog.class, log);
		// The app is the target, so modules read its values and, through it, the server's.
		DynObjectConfig.configure((Object[]) modules()).config(log, this);
	}

	@Override
	public void execute(Runnable command) {
		pool.execute(command);
	}

	@Override
	public void stop() {
		// The channels are stopped before the pool is shut down.
		super.stop();
		pool.shutdown();
	}
}
