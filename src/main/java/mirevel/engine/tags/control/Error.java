/*
 * Guarded error exit: when its optional condition is absent or true, it writes an error type, code
 * and message into Msg and stops the flow by throwing Return's shared exception; a false condition
 * makes it do nothing.
 */
package mirevel.engine.tags.control;

import mirevel.engine.context.Msg;

/**
 * <p>Title: Error.java</p>
 * <p>Description: error action</p>
 */
public class Error implements Runnable{
	private String code;
	private String msg;
	private Object condition;
	
	public void setCondition(String condition) {
		this.condition = Msg.parseExp(condition);
	}

	public String getCondition() {
		return condition == null ? null : condition.toString();
	}
	@Override
	public void run() {
		// With no condition configured this check is skipped, so the error always fires.
		if(condition != null && !Msg.getExpValue(condition, boolean.class)){
			return;
		}
		Msg.set("MsgTyp", "E");
		Msg.set("RspCod", code);
		Msg.set("RspMsg", msg);
		// Reusing Return.exception ends processing the same way a Return action does.
		throw Return.exception;
	}
	
	public String getCode() {
		return code;
	}
	public void setCode(String code) {
		this.code = code;
	}
	public String getMsg() {
		return msg;
	}
	public void setMsg(String msg) {
		this.msg = msg;
	}

	@Override
	public String toString() {
			final StringBuilder builder = new StringBuilder();
			builder.append("Error [code=").append(code).append(", msg=")
					.append(msg).append("]");
			 return builder.toString();
	}
	
	
}
