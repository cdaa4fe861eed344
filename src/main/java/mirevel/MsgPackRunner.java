/*
 * Starts a MessagePack RPC server in its own JVM that publishes one service object under a given
 * interface, and builds the command line that launches such a process. main reads the port,
 * instance name, protocol class name and any further arguments, creates the service through
 * TdStart.invokeCreateInstance, binds it with a MethodDispatcher, listens on the port and then
 * blocks on the event loop. createProcess writes the arguments in exactly the order main reads
 * them, so the two must change together.
 */
package mirevel;

import com.google.common.collect.Lists;

import java.io.File;
import java.io.IOException;
import java.util.List;

import org.msgpack.rpc.Server;
import org.msgpack.rpc.dispatcher.MethodDispatcher;
import org.msgpack.rpc.loop.EventLoop;
import org.msgpack.rpc.reflect.Reflect;

import mirevel.start.Classpath;
import mirevel.start.Runner;
import mirevel.start.TdStart;

public class MsgPackRunner {

	public static void main(String[] args) {
		// Argument order is port, instance name, protocol class name, then pass-through arguments;
		// fewer than three arguments throws before anything starts.
		int port = Integer.parseInt(args[0]);
		String instanceName = args[1];
		String protocolClass = args[2];
		// For example, five arguments give a two-element cmdArgs holding args[3] and args[4],
		// which go to createInstance.
		String[] cmdArgs=new String[args.length-3];
		System.arraycopy(args, 3, cmdArgs, 0, cmdArgs.length);
		Object service = null;
		try {
			service = TdStart.invokeCreateInstance(MsgPackRunner.class.getClassLoader(), instanceName, cmdArgs);
		} catch (Exception e) {
			e.printStackTrace();
			System.out.println("调用 方法createInstance失败!");
			return;
		}
		EventLoop loop = EventLoop.defaultEventLoop();
		final Server svr = new Server(loop);
		try {
			Class protocol = Class.forName(protocolClass);
			svr.serve(new MethodDispatcher(new Reflect(svr.getEventLoop().getMessagePack()), service, protocol));
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
			System.out.println("没有找到发布的接口："+protocolClass);
			// Each failure path after the loop exists shuts it down before returning.
			loop.shutdown();
			return ;
		}
		try {
			svr.listen(port);
			System.out.println("开始监听："+port);
		} catch (IOException e) {
			e.printStackTrace();
			System.out.format("RPC监听端口%d打开失败!", port);
			loop.shutdown();
			return;
		}
		try {
			// Blocks until the event loop ends; the finally closes the server whether join returns
			// or is interrupted.
			loop.join();
		} catch (InterruptedException e) {
			e.printStackTrace();
			return;
		} finally {
			svr.close();
		}
	}

	
	
	public static Process createProcess(Classpath classpath,int port,File root,String instanceName,String protocolName,String ... args) throws IOException
	{
		List<String> initArgs=Lists.newArrayList();
		initArgs.add(Integer.toString(port));
		initArgs.add(instanceName);
		initArgs.add(protocolName);
		for(String arg: args){
			initArgs.add(arg);
		}
		
		// The main class is given by name, so it must stay in sync with this class's fully
		// qualified name.
		String mainclass="mirevel.MsgPackRunner";
		return Runner.runCmd(Runner.buildCommandLine(null, null, classpath, mainclass, initArgs), root, System.out, System.err, null);
	}
}
