/*
 * Stands in for a channel that runs in a separate JVM and is reached over MessagePack RPC on
 * localhost. The constructor builds a classpath from the lib jars and classes directory of each
 * ResourceLocator along the container's prototype chain, plus extra paths under the root. config
 * launches the child through MsgPackRunner with StandardChannel as the instance and IChannel as
 * the protocol. init, start, stop and run each open a client to the port, call the matching remote
 * method and close it; run sends the message info and the dumped element and replaces the top
 * element with the result.
 */
package mirevel.engine;

import java.io.File;
import java.io.IOException;
import java.util.Date;

import org.apache.commons.lang.time.FastDateFormat;

import mirevel.MsgPackRunner;
import mirevel.app.IChannel;
import mirevel.context.Context;
import mirevel.core.DynObject;
import mirevel.core.Stage;
import mirevel.engine.context.Etf;
import mirevel.engine.context.Log;
import mirevel.engine.context.MsgContext;
import mirevel.rpc.Client;
import mirevel.rpc.ClientFactory;
import mirevel.rpc.msgpack.MsgPackClientFactory;
import mirevel.start.Classpath;
import mirevel.util.ResourceLocator;

public class RemoteChannel implements IChannel {
	static final String DATE_PATTERN = "yyyy-MM-dd HH:mm:ss";
    /**
     * Shared by all channels; FastDateFormat is thread-safe.
     */
    public static final FastDateFormat simpleDateFmt =FastDateFormat.getInstance(DATE_PATTERN);
	final int port;
	final String name;
	final String file;
	final String rootPath;
	private String startTime;
	private String state;
	private Process childProcess;
	private ClientFactory clientFactory;
	private String classpaths;
	final Classpath classpath;
	public int getPort() {
		return port;
	}

	public String getFile() {
		return file;
	}

	public String getClasspaths() {
		return classpaths;
	}

	public void setClasspaths(String classpaths) {
		this.classpaths = classpaths;
	}

	/**
	 * Classpath order is the container's own jars and classes, then those of each prototype, then
	 * the extra paths; for example, "a;b" adds root/a and root/b. An IOException during the scan
	 * is printed, and the classpath keeps whatever was already added.
	 */
	public RemoteChannel(DynObject container, String name, String file,int port, String classpaths) {
		this.container=container;
		this.port = port;
		this.name = name;
		this.file = file;
		this.classpaths = classpaths;
		rootPath = container.getInstance(ResourceLocator.class).getRoot();
		classpath=new Classpath();
		try {
			// This walks the parameter up to null; the field already holds the original container.
			while(container!=null){
				ResourceLocator locator= container.getInstance(ResourceLocator.class);
				if(locator!=null){
					classpath.addJars(new File(locator.getRoot()+"/lib"), true);
					classpath.addComponent(locator.getFile("classes"));
				}
				container=container.getPrototype();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		if (classpaths != null) {
			String[] cps = classpaths.split(";");
			for (String path : cps) {
				classpath.addComponent(rootPath + "/" + path);
			}

		}
		

	}

	final DynObject container;

	/**
	 * Must run before init, start, stop or run, because the client factory is created here. The
	 * name, file, stage and module list follow the protocol name and become the child's
	 * createInstance arguments.
	 */
	public void config() throws IOException {
		Stage stage=container.getInstance(Stage.class);
		String[] args={name,file,stage.toString(),"mirevel.engine.module.MsgLoggerFactoryModule,mirevel.engine.tpel.TpelChannelModule,mirevel.engine.tpel.TpelITFModule"};
		childProcess = MsgPackRunner.createProcess(classpath,port,new File(rootPath), "mirevel.engine.StandardChannel","mirevel.app.IChannel",args);
		clientFactory=new MsgPackClientFactory();
		try {
			// Pauses one second so the child has time to open its port; an interrupt only restores
			// the thread's flag.
			Thread.sleep(1000);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		System.out.println(clientFactory);
	}

	@Override
	public void run() {
		Client client;
		try {
			// If no connection can be made, run prints the error and returns, leaving the element
			// stack unchanged.
			client = clientFactory.createClient("localhost", port);
		} catch (IOException e) {
			e.printStackTrace();
			return;
		}
		
		try {
			IChannel channel = client.proxy(IChannel.class);
			String data=Etf.dumpETF();
			MsgContext  msgcontext= Context.getInstance(MsgContext .class);
			// The info order is message id, app name, channel name, then log level; the remote
			// side receives this array as is.
			String[] info={msgcontext.getMessageId(),msgcontext.getAppName(),msgcontext.getChannelName(),msgcontext.getLog_level()};
			Log.info("env:%s,%s,%s,%s",info);
			Log.info(data);
			String result = channel.process(info,data );
			// A result starting with "error" is thrown, and the element stack is left as it was.
			if(result.startsWith("error")){
				throw new RuntimeException(result);
			}
			// On success, the top element is replaced by the returned string.
			Etf.pop();
			Etf.push(result);
		} finally {
			try {
				client.close();
			} catch (IOException e) {
				
			}
		}
		
	}

	public String getName() {
		return name;
	}

	public String getDesc() {
		return "RemoteChannel : " + name;
	}

	@Override
	public void init() throws Exception {
		Client client = clientFactory.createClient("localhost", port);
		try {
			client.proxy(IChannel.class).init();
			setState("WAIT");
		} finally {
			client.close();
		}

	}

	@Override
	public void start() {
		Client client ;
		try {
			client = clientFactory.createClient("localhost", port);
		} catch (IOException e) {
			e.printStackTrace();
			return;
		}
		try {
			client.proxy(IChannel.class).start();
			setStartTime(formatCurrentTime());
			setState("RUNNABLE");
		} finally {
			try {
				client.close();
			} catch (IOException e) {
				
			}
		}

	}

	@Override
	public void stop() {
		Client client; 
		try {
			client = clientFactory.createClient("localhost", port);
		} catch (IOException e) {
			e.printStackTrace();
			// When no connection can be made, the child is destroyed without a remote stop.
			childProcess.destroy();
			return;
		}
		try {
			client.proxy(IChannel.class).stop();
			setState("STOP");
		} finally {
			try {
				client.close();
			} catch (IOException e) {
				
			}
			// The child process is destroyed whether or not the remote stop call threw.
			childProcess.destroy();
		}
		
	}

	/**
	 * Calls are not served locally; messages reach the remote channel only through run.
	 */
	@Override
	public String process(String[] info,String data) {
		throw new UnsupportedOperationException("process");
	}

	public void destroy() {
		
	}

	public boolean isRunning() {
		return false;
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
	
	/**
	 * Uses the shared formatter, so the result looks like year-month-day hours:minutes:seconds.
	 */
	private String formatCurrentTime(){
	    return simpleDateFmt.format(new Date());
	}
}
