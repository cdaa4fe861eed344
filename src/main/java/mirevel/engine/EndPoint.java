/*
 * Base for named endpoints that hold modules, an interceptor built from them, and a Runnable
 * process that call() runs. init calls a public no-argument init method on every module through
 * reflection. Missing or inaccessible methods are logged and skipped, while an exception thrown by
 * the method itself is logged and rethrown unchecked. A logger must be set before init whenever
 * modules exist, because callMethod logs through it.
 */
package mirevel.engine;

import com.google.common.base.Throwables;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.concurrent.Callable;

import mirevel.interceptor.Interceptor;
import mirevel.interceptor.InterceptorFactory;
import mirevel.log.ILog;

public class EndPoint  implements Callable{
	protected String name;
	protected ILog logger;
	protected Interceptor interceptor;
	protected Object[] objects;
	protected Runnable process;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}
	

	public void setLogger(ILog logger){
		this.logger=logger;
	}
	
	/**
	 * Keeps the modules for init and asks the factory for an interceptor built from those same
	 * modules.
	 */
	public void setInterceptors(InterceptorFactory factory,Object... objects) {
		this.objects=objects;
		interceptor=factory.createInterceptor(objects);
		
	}

	public void init() {
		if(objects==null){
			return;
		}
		for(Object obj:objects){
			callMethod(obj, "init");
		}
	}

	public void  start() {
		
	}

	
	public void  stop() {
		
	}
	
	
	
	protected void callMethod(Object module,String methodName){
    	Method method;
		try {
			method = module.getClass().getMethod(methodName);
		} catch (SecurityException e) {
			logger.warn("没有权限%s的方法%s,忽略!",module,methodName);
			return;
		} catch (NoSuchMethodException e) {
			logger.warn("没有找到%s的方法%s,忽略!",module,methodName);
			return;
		}
		try {
			method.invoke(module);
			logger.info("成功调用%s的方法%s!",module,methodName);
		} catch (InvocationTargetException e) {
			logger.error(e.getCause(),"调用%s的方法%s失败!",module,methodName);
			throw Throwables.propagate(e.getCause());
		} catch (IllegalArgumentException e) {
			logger.ignore(e);
		} catch (IllegalAccessException e) {
			logger.ignore(e);
		} 
    	
    }

	public Interceptor getInterceptor() {
		return interceptor;
	}

	public void setInterceptor(Interceptor interceptor) {
		this.interceptor = interceptor;
	}

	public void setProcess(Runnable process) {
		this.process = process;
	}

	/**
	 * Runs the process if one is set and always returns null.
	 */
	@Override
	public Object call() throws Exception {
		if(process!=null){
			process.run();
		}
		return null;
	}

}
