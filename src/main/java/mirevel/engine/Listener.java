/*
 * An endpoint that registers itself, or its interceptor wrapping it, as the target of an
 * IEndPoint; setListener must be called before init.
 */
package mirevel.engine;

import java.util.concurrent.Callable;

import mirevel.engine.endpoint.IEndPoint;

public class Listener extends EndPoint implements Callable{
	
	private IEndPoint endPoint;
	
	public void setListener(IEndPoint endPoint){
		this.endPoint=endPoint;
	}

	
	@Override
	public void init() {
		if(interceptor!=null){
    		interceptor.setTarget(this);
    		endPoint.setTarget(interceptor);
		}else{
			endPoint.setTarget(this);
		}
		
	}

}
