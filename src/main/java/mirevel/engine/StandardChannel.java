/*
 * Builds a message channel from an XML config file and runs each message through a process the
 * file declares. config reads the root attributes and creates the daily logger. init then parses
 * the file into a ChannelDeclare, builds listeners, connectors and interceptor chains by
 * reflection, and sets the state to WAIT. start sets it to RUNNABLE and records the start time.
 * Each message goes through runWithMsg, which enters a Context, seeds a MsgContext and a
 * per-message logger, and pushes the request onto Etf before running the process. Listener work
 * goes to a lazily built thread pool through execute.
 */
package mirevel.engine;

import com.google.common.base.Supplier;
import com.google.common.base.Throwables;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.util.concurrent.ThreadFactoryBuilder;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadFactory;

import org.apache.commons.lang.time.FastDateFormat;
import org.dom4j.Element;

import mirevel.IParser;
import mirevel.Injector;
import mirevel.app.IChannel;
import mirevel.atom.AtomFactory;
import mirevel.context.Context;
import mirevel.core.DynObject;
import mirevel.core.DynObjectConfig;
import mirevel.core.Stage;
import mirevel.core.impl.ServiceContainer;
import mirevel.dsl.injector.DynObjectInjector;
import mirevel.engine.context.Attr;
import mirevel.engine.context.BS;
import mirevel.engine.context.Err;
import mirevel.engine.context.Etf;
import mirevel.engine.context.IAtomFunction;
import mirevel.engine.context.IFileParser;
import mirevel.engine.context.Log;
import mirevel.engine.context.Msg;
import mirevel.engine.context.MsgContext;
import mirevel.engine.context.Var;
import mirevel.engine.endpoint.IEndPoint;
import mirevel.engine.exception.TdMessageException;
import mirevel.engine.module.MsgLoggerFactoryModule;
import mirevel.engine.tags.container.CallConnector;
import mirevel.engine.tags.container.ChannelDeclare;
import mirevel.engine.tags.container.ListenerConnectorDeclare;
import mirevel.engine.tags.container.ObjectDeclare;
import mirevel.exception.ErrorsException;
import mirevel.expr.Exp;
import mirevel.interceptor.Interceptor;
import mirevel.interceptor.InterceptorFactory;
import mirevel.log.IDailyLog;
import mirevel.log.ILog;
import mirevel.log.ILogHandler;
import mirevel.log.LogFactory;
import mirevel.log.TdFileHandler;
import mirevel.service.SqnService;
import mirevel.util.MethodUtils;
import mirevel.util.ResourceLocator;
import mirevel.util.TdThreadPool;

public class StandardChannel extends ServiceContainer implements IChannel {
	
	public String getConfigFile() {
		return configFile;
	}

	private final String configFile;

	/**
	 * Synchronized, so concurrent endpoints share one lazily created pool. A rejected task is
	 * logged with the pool's active thread count and the exception is rethrown to the submitter.
	 */
	public synchronized void execute(Runnable r) {
		TdThreadPool pool = getThreadPool();
		try {
			pool.execute(r);
		} catch (RejectedExecutionException e) {
			logger.error("渠道线程池已满!当前活动线程为%d!", pool.getActiveCount());
			throw e;
		}
	}

	/**
	 * Zero means not configured; getThreadPool then keeps the pool's own core or maximum size.
	 */
	private int minThreads, maxThreads;
	/**
	 * Null until the first addListener call.
	 */
	private List<Listener> listeners;
	/**
	 * Keyed by declared name and null until the first addConnector call; getConnector returns null
	 * in both the empty and unknown-name cases.
	 */
	private Map<String, Connector> connectors;
	private Runnable process;
	/**
	 * Named processes, looked up by listeners and connectors that give a process name.
	 */
	private Map<String, Runnable> processes;
	private String startTime;
	private String state;
	/**
	 * Created on first use by getThreadPool and reused afterwards.
	 */
	private TdThreadPool pool;

	public void addListener(Listener listener) {
		if (listeners == null) {
			listeners = Lists.newArrayList();
		}
		listeners.add(listener);
	}
	
	public void addConnector(String name, Connector connector) {
		if (connectors == null) {
			connectors = Maps.newHashMap();
		}
		// A second connector with the same name replaces the first.
		connectors.put(name, connector);
	}

	@Override
	public void run() {
		try {
			// Any Throwable, checked or not, is passed through TdMessageException.toException and
			// the result is thrown.
			process.run();
		} catch (Throwable e) {
			throw TdMessageException.toException(e);
		}
	}

	public void run(InputStream input, OutputStream output) {
		// Unlike runWithMsg, this seeds no MsgContext or per-message logger; only the streams are
		// handed to BS around the default process.
		BS.withInputOutput(input, output, process);
	}

	/**
	 * The order matters. process and processes are set first because createListener and
	 * createConnector read them. Connectors are registered before call connectors are wired,
	 * because getConnector returns null for a name not yet added.
	 */
	public void load(ChannelDeclare channelDeclare) {
		process = channelDeclare.getProcess();
		processes = channelDeclare.getProcesses();

		minThreads = channelDeclare.getMinThreads();
		maxThreads = channelDeclare.getMaxThreads();

		if (channelDeclare.getListenerDecls() != null) {
			for (ListenerConnectorDeclare decl : channelDeclare
					.getListenerDecls()) {
				addListener(createListener(decl));
			}
		}

		if (channelDeclare.getConnectorDecls() != null) {
			for (ListenerConnectorDeclare decl : channelDeclare
					.getConnectorDecls()) {
				Connector connector = createConnector(decl);
				addConnector(decl.getName(), connector);
			}
		}

		if (channelDeclare.getCallConnectors() != null) {
			for (CallConnector callConnector : channelDeclare
					.getCallConnectors()) {
				// Each CallConnector is bound to the connector with its declared name; an
				// undeclared name binds null.
				callConnector.setRunnable(getConnector(callConnector
						.getConnector()));
			}
		}
	}

	/**
	 * Loads the class through the container's ClassLoader instance, which createInstance sets to
	 * this class's loader, and creates it with the no-arg constructor. Each string parameter is
	 * then set as a property through MethodUtils. Any failure, including a missing class, is
	 * rethrown unchecked via Throwables.propagate.
	 */
	private Object createComponent(String className, Map<String, String> paras) {
		try {
			ClassLoader loader = getInstance(ClassLoader.class);
			Class<?> cls = loader.loadClass(className);
			Object object = cls.newInstance();
			if (paras != null) {
				for (Map.Entry<String, String> entry : paras.entrySet()) {
					MethodUtils.setProperty(object, entry.getKey(),
							entry.getValue());
				}
			}
			return object;
		} catch (Exception e) {
			throw Throwables.propagate(e);
		}
	}

	private Listener createListener(ListenerConnectorDeclare decl) {
		Listener listener = new Listener();
		listener.setName(decl.getName());
		IEndPoint endPoint = (IEndPoint) createComponent(decl.getClassName(),
				decl.getParas());

		configEvent(endPoint);
		// Every task the endpoint hands off is wrapped by createRunner, so it gets its own
		// MsgContext before it runs on the channel pool.
		endPoint.setExecutor(new Executor() {

			@Override
			public void execute(Runnable command) {
				StandardChannel.this.execute(createRunner(command));
			}
		});

		// add interceptor
		configureInterceptors(listener, decl.getInterceptors());

		// With no process name the listener runs the default process. A named process is taken
		// from processes, and an unknown name gives null.
		listener.setProcess(decl.getProcess() == null ? process
				: processes.get(decl.getProcess()));

		// The endpoint receives its injected dependencies before listener.init runs.
		injector.inject(endPoint);

		listener.setListener(endPoint);
		listener.setLogger(logger);
		listener.init();

		return listener;
	}

	/**
	 * Each run creates a fresh MsgContext and starts the task with an empty ROOT request element.
	 * Any Exception is logged with the message id and not rethrown, so it does not reach the pool;
	 * an Error still propagates.
	 */
	public Runnable createRunner(Runnable container) {
		return new Runnable() {
			@Override
			public void run() {
				MsgContext msgContext = createMsgContext();
				try {
					runWithMsg(msgContext, "<ROOT/>", container);
				} catch (Exception e) {
					logger.error(e, "交易" + msgContext.getMessageId() + "出错!");
				}
			}
		};
	}

	/**
	 * The message id is the channel name followed by a 13-digit zero-padded sequence number from
	 * SqnService. For name "ch" and sequence 42 it is "ch0000000000042". The log level is always
	 * DEBUG here.
	 */
	MsgContext createMsgContext() {
		SqnService sqnService = getInstance(SqnService.class);
		long sqn = sqnService.getSqn(name);
		String msgInfo = String.format("%s%013d", name, sqn);

		// A standalone channel has no prototype; it takes appName as process(ILog, ..) does.
		String appName = getPrototype() == null ? getInstance(String.class, "appName")
				: getPrototype().getInstance(ServiceContainer.class).getName();
		MsgContext msgContext = new MsgContext(msgInfo, appName, name,
				System.currentTimeMillis());
		msgContext.setLog_level("DEBUG");
		return msgContext;
	}

	/**
	 * A connector's component is an Interceptor, not an endpoint. With no process name it falls
	 * back to the process registered under the connector's own name, not to the default process.
	 */
	private Connector createConnector(ListenerConnectorDeclare decl) {
		Connector connector = new Connector();
		connector.setName(decl.getName());

		Interceptor interceptor = (Interceptor) createComponent(
				decl.getClassName(), decl.getParas());
		configEvent(interceptor);

		// add interceptor
		configureInterceptors(connector, decl.getInterceptors());

		injector.inject(interceptor);

		connector.setConnector(interceptor);
		connector.setProcess(decl.getProcess() == null ? processes.get(decl
				.getName()) : processes.get(decl.getProcess()));

		connector.setLogger(logger);
		connector.init();
		return connector;
	}

	/**
	 * Each interceptor is created, injected, given loadAfter if it is an IFileParser, and
	 * configured for events, in declaration order. The array keeps that order when handed to the
	 * endpoint with the InterceptorFactory. A null or empty list leaves the endpoint's
	 * interceptors as they were.
	 */
	private void configureInterceptors(EndPoint endPoint,
			List<ObjectDeclare> interceptorDecls) {
		if (interceptorDecls == null || interceptorDecls.isEmpty()) {
			return;
		}

		Object[] interceptors = new Object[interceptorDecls.size()];
		for (int i = 0; i < interceptors.length; i++) {
			ObjectDeclare objectDeclare = interceptorDecls.get(i);
			interceptors[i] = createComponent(objectDeclare.getClassName(),
					objectDeclare.getParas());
			injector.inject(interceptors[i]);
			if (interceptors[i] instanceof IFileParser) {
				((IFileParser) interceptors[i]).loadAfter();
			}
			configEvent(interceptors[i]);
		}

		endPoint.setInterceptors(getInstance(InterceptorFactory.class),
				interceptors);
	}

	/**
	 * Not synchronized itself; its only caller is the synchronized execute. Threads join the
	 * container's ThreadGroup and are named like Channel-<name>-thread-pool:N.
	 */
	private TdThreadPool getThreadPool() {
		if (pool != null)
			return pool;

		pool = new TdThreadPool();
		final ThreadGroup g = getInstance(ThreadGroup.class);
		ThreadFactory tf = new ThreadFactoryBuilder()
				.setNameFormat("Channel-" + name + "-thread-pool:%d")
				.setThreadFactory(new ThreadFactory() {

					@Override
					public Thread newThread(Runnable runnable) {
						return new Thread(g, runnable);
					}
				}).build();
		pool.setThreadFactory(tf);
		if (minThreads != 0) {
			pool.setCorePoolSize(minThreads);
		}
		if (maxThreads != 0) {
			pool.setMaximumPoolSize(maxThreads);
		}

		return pool;
	}

	public Connector getConnector(String name) {
		return connectors == null ? null : connectors.get(name);
	}

	/**
	 * Runs the default process inside the caller's existing context, with the channel name as the
	 * temporary app.channel value and a fresh output buffer pushed onto BS. The finally block
	 * removes both even when the process throws, so the caller's output stream is back in place
	 * afterwards.
	 */
	public void runWithContext() {
		Log.info("进入Channel :" + name);
		Msg.setTmp("app.channel", name);
		OutputStream output = new ByteArrayOutputStream();
		BS.pushOutput(output);

		try {
			process.run();
		} finally {
			Msg.removeTmp("app.channel");
			BS.popOutput();
			Log.info("从Channel返回：" + name);
		}
	}

	/**
	 * Must run before init, because it creates the logger that load uses on failure and the
	 * IDailyLog that runWithMsg fetches. A stage attribute in the file replaces any Stage set
	 * earlier, and an unknown stage name makes Stage.valueOf throw. log_level defaults to INFO.
	 */
	public void config() {
		ResourceLocator resourceLocator = getInstance(ResourceLocator.class);
		Element xml = resourceLocator.getXML(configFile);
		String desc = xml.attributeValue("desc");
		setDesc(desc);

		String stage = xml.attributeValue("stage");
		if (stage != null) {
			setInstance(Stage.class, Stage.valueOf(stage));
		}

		String logLevel = xml.attributeValue("log_level");
		if (logLevel == null) {
			logLevel = "INFO";
		}
		createLogger(getInstance(Stage.class), resourceLocator, logLevel);
	}

	@Override
	public void init() throws Exception {
		// Loading comes before super.init, so listeners and connectors exist first. The state
		// becomes WAIT only if both steps succeed.
		load();
		super.init();
		setState("WAIT");
	}

	/**
	 * The parser is the IParser registered for ChannelDeclare. Err.enter collects parse errors; if
	 * any were recorded the parsed result is dropped and Err.toException is thrown. Any failure is
	 * logged with the file name and rethrown, and Context.exit runs in all cases.
	 */
	public void load() throws Exception {
		ResourceLocator resourceLocator = getInstance(ResourceLocator.class);
		IParser<ChannelDeclare> parser = (IParser<ChannelDeclare>) getInstance(
				IParser.class, ChannelDeclare.class);
		Context.enter(this);
		Err.enter();
		try {
			ChannelDeclare channelDeclare = parser.parse(resourceLocator
					.getResource(configFile).openStream());
			if (Err.hasErrors()) {
				throw Err.toException();
			}
			load(channelDeclare);
		} catch (Exception e) {
			logger.error(e, "装载配置%s文件出错!", configFile);
			throw e;
		} finally {
			Context.exit();
		}
	}

	/**
	 * The logger is named channel-<name>. It serves both as the container logger and as the
	 * IDailyLog instance from which runWithMsg makes per-message loggers.
	 */
	public void createLogger(Stage stage, ResourceLocator resourceLocator,
			String level) {
		String loggerName = "channel-" + name;
		LogFactory factory = getInstance(LogFactory.class);
		IDailyLog dailyLog = factory.createDailyLog(loggerName, level);
		setLogger(dailyLog);

		setInstance(IDailyLog.class, dailyLog);
	}

	/**
	 * The per-message logger is created from the channel's IDailyLog, keyed by the message id and
	 * set to the context's log level.
	 */
	public Element runWithMsg(final MsgContext msgContext, String msg,
			Runnable process) {
		IDailyLog dailyLog = getInstance(IDailyLog.class);
		ILog msgLogger = dailyLog.createMsgLogger(msgContext.getMessageId(),
				msgContext.getLog_level());
		return runWithMsg(msgLogger, msgContext, msg, process);
	}

	/**
	 * Returns the element on top of Etf after the process runs, starting from the pushed msg.
	 * Attr, Var and Exp get BEGIN and the logger is seeded on every call. Only Context.exit sits
	 * in the finally block.
	 */
	public Element runWithMsg(final ILog msgLogger,
			final MsgContext msgContext, String msg, Runnable process) {
		Context.enter(this);
		Context.seed(MsgContext.class, msgContext);
		try {
			Attr.BEGIN();
			Var.BEGIN();
			Exp.BEGIN();
			Log.seed(msgLogger);
			Etf.push(msg);
			process.run();
			return Etf.peek();
		} finally {
			Context.exit();
		}
	}

	@Override
	public String process(String[] fields, String xml) {
		logger.info("receive messageId[%s] app[%s] channel[%s]", fields[0],
				fields[1], fields[2]);
		logger.info(xml);
		try {
			MsgContext msgContext = new MsgContext(fields[0], fields[1],
					fields[2], System.currentTimeMillis());
			msgContext.setLog_level(fields[3]);
			Element etfRoot = runWithMsg(msgContext, xml, process);
			return etfRoot.asXML();
		} catch (Exception e) {
			logger.error(e, "process出错!");
			return "error:" + e.getMessage();
		}
	}

	/**
	 * The request bytes are exposed as the context's InputStream and the response is collected
	 * from its OutputStream, with an empty root element pushed onto Etf. The app name comes from
	 * the appName instance and the channel name from getName. A failure returns the bytes of
	 * "error:" plus the message in the platform default charset.
	 */
	public byte[] process(final ILog logger, String messageId, String logLevel,
			final byte[] msg) {
		logger.info("receive messageId[%s], log_level[%s]", messageId, logLevel);
		try {
			MsgContext msgContext = new MsgContext(messageId, getInstance(
					String.class, "appName"), getName(),
					System.currentTimeMillis());
			msgContext.setLog_level(logLevel);
			final ByteArrayOutputStream baos = new ByteArrayOutputStream();

			runWithMsg(logger, msgContext, "<root/>", new Runnable() {
				@Override
				public void run() {
					ByteArrayInputStream bi = new ByteArrayInputStream(msg);
					Context.pushInstance(InputStream.class, bi);
					Context.pushInstance(OutputStream.class, baos);
					process.run();
				}
			});
			return baos.toByteArray();
		} catch (Exception e) {
			logger.error(e, "process出错!");
			return ("error:" + e.getMessage()).getBytes();
		}
	}

	/**
	 * Arguments are the channel name, the config file, an optional Stage name, and an optional
	 * comma-separated list of module class names.
	 */
	public static void main(String[] args) throws Exception {
		StandardChannel channel = createInstance(args);
		channel.init();
		channel.start();
	}

	/**
	 * The ClassLoader and a ResourceLocator rooted at user.dir must be set before config, which
	 * reads the file through the locator. The Stage from args is set before config, so the file's
	 * stage attribute can still override it. Module classes that cannot be found are printed and
	 * skipped, and the rest configure the channel. pub.pack and pub.unpack are registered as atom
	 * functions in every case.
	 */
	public static StandardChannel createInstance(String[] args)
			throws ErrorsException {
		StandardChannel channel = new StandardChannel(null, args[0], args[1]);
		channel.setInstance(ClassLoader.class, channel.getClass()
				.getClassLoader());
		channel.setInstance(ResourceLocator.class, new ResourceLocator(
				System.getProperty("user.dir")));

		if (args.length > 2) {
			channel.setInstance(Stage.class, Stage.valueOf(args[2]));
		}
		channel.config();
		if (args.length > 3) {
			List<Class<?>> modules = Lists.newArrayList();
			for (String clazz : args[3].split(",")) {
				try {
					modules.add(Class.forName(clazz));
				} catch (ClassNotFoundException e) {
					e.printStackTrace();
				}
			}
			try {
				DynObjectConfig.configure(modules.toArray()).config(channel.logger,
						channel);
			} catch (ErrorsException e) {
				channel.logger.error(e, "配置StandardChannel出错!");
				throw e;
			}
		}
		
		channel.putInstance(IAtomFunction.class, "pub.pack", AtomFactory.classToAtom(Pack.class, null));
		channel.putInstance(IAtomFunction.class, "pub.unpack", AtomFactory.classToAtom(Unpack.class, null));
		return channel;
	}

	public String getStartTime() {
		return startTime;
	}

	public String getState() {
		return state;
	}

	public void setStartTime(String startTime) {
		this.startTime = startTime;
	}

	public void setState(String state) {
		this.state = state;
	}

	@Override
	public void start() {
		super.start();
		// The start time uses the DATE_PATTERN format, for example 2000-01-31 14:05:09 for five
		// past two in the afternoon.
		setStartTime(currentTimeString());
		setState("RUNNABLE");
	}

	@Override
	public void stop() {
		super.stop();
		setState("STOP");
	}

	private String currentTimeString() {
		return simpleDateFmt.format(new Date());
	}

	/**
	 * A 24-hour clock; the shared FastDateFormat is thread-safe.
	 */
	static final String DATE_PATTERN = "yyyy-MM-dd HH:mm:ss";
	public static final FastDateFormat simpleDateFmt = FastDateFormat.getInstance(
			DATE_PATTERN);


	/**
	 * The injector is built over this channel and is used for endpoints, connector interceptors
	 * and chain interceptors.
	 */
	private Injector injector = new DynObjectInjector(this);

	/**
	 * createInstance passes a null prototype; createMsgContext then reads appName from this
	 * channel's own instances.
	 */
	public StandardChannel(DynObject prototype, String name, String configFile) {
		super(name);
		setPrototype(prototype);
		this.configFile = configFile;
	}

	private static ILogHandler createLogHandler(final String name,
			final ResourceLocator resourceLocator, final String prefix,
			final String postfix) {
		return new TdFileHandler(new Supplier<File>() {

			public File createFile() {
				Date dt = new Date();
				String filePrefix = MsgLoggerFactoryModule.dirFmt.format(dt);
				String fileName = name + filePrefix + File.separator + prefix
						+ postfix;
				String path = resourceLocator.getFile(fileName)
						.getAbsolutePath();
				return new File(path);
			}

			@Override
			public File get() {
				return createFile();
			}
		});
	}
}
