/*
 * An endpoint that, when run, calls an interceptor chain whose innermost target is this endpoint,
 * with its own interceptor placed in between when one is set.
 */
package mirevel.engine;

import com.google.common.base.Throwables;

import mirevel.interceptor.Interceptor;

public class Connector  extends EndPoint implements Runnable {
	
	
	private Interceptor chain;
	
	public void setConnector(Interceptor chain){
		this.chain=chain;
	}
	

	/**
	 * setConnector must be called before init, since both branches set the chain's target.
	 */
	@Override
	public void init() {
		if(interceptor!=null){
    		interceptor.setTarget(this);
    		chain.setTarget(interceptor);
		}else{
			chain.setTarget(this);
		}
		
	}

	@Override
	public void run() {
		try {
			chain.call();
		} catch (Exception e) {
			throw Throwables.propagate(e);
		}
	}

}
