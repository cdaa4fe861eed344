/*
 * Configures one interface transaction and applies its settings to the current message.
 * setMsgLogLevel sets the TdLogger in Context when a level is present, and setMsgTimeOut passes
 * the timeout to Msg in milliseconds.
 */
package mirevel.engine.tags.container;

import mirevel.context.Context;
import mirevel.engine.context.Log;
import mirevel.engine.context.Msg;
import mirevel.log.ILog;
import mirevel.log.TdLogger;

/*
 <transaction 
 	code="" 
	log_level="ERROR"
	timeout="3"
	mon_switch="1"
	desc="">
	  <pack>
	  </pack>
	  <unpack>
	  </unpack>
 </transaction>
 */
public class ITFTransaction extends ITFBase {

	private String code;
	private String desc;
	private String log_level;
	private String mon_switch;

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public String getLog_level() {
		return log_level;
	}

	public void setLog_level(String logLevelCode) {
		this.log_level = logLevelCode;
	}

	public String getMon_switch() {
		return mon_switch;
	}

	public void setMon_switch(String mon_switch) {
		this.mon_switch = mon_switch;
	}

	public void setMsgLogLevel() {
		if (log_level != null) {
			// Needs the ILog instance in Context to be a TdLogger, or the cast throws.
			TdLogger log = (TdLogger) Context.getInstance(ILog.class);
			log.setLogLevel(log_level);
		}
	}

	public void setMsgTimeOut() {
		// Only a positive timeout applies: 3 seconds becomes 3000 ms, while 0 or less leaves Msg
		// unchanged.
		if (timeout > 0) {
			Log.info("设置交易超时时间%d秒", timeout);
			Msg.setTimeOut(timeout * 1000);
		}
	}

	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("ITFTransaction [code=").append(code)
				.append(", log_level=").append(log_level)
				.append(", mon_switch=").append(mon_switch).append(", timeout=")
				.append(timeout).append("]");
		return builder.toString();
	}

	public String getDesc() {
		return desc;
	}

	public void setDesc(String desc) {
		this.desc = desc;
	}

}
