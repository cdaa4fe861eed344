/*
 * Runs one configured transaction as a Runnable. run records code and description in Etf, answers
 * "E"/1000 and stops when openflag is not "1", and otherwise sets the log level and makes the
 * pipeline, this object and its attributes current in Context. It fires START, runs before,
 * process and after, closes the Closeables registered in Context and fires END. Failures in after
 * or END are only logged; any other failure goes to reportError, which answers 9999 with the
 * exception message, closes Closeables and hands the exception to the pipeline. The finally block
 * removes the pipeline and pops this object whichever path ran.
 */
package mirevel.engine.tags.container;

import java.io.Closeable;
import java.util.List;

import net.mirevel.tds.AttrMap;

import mirevel.app.ITransaction;
import mirevel.context.Context;
import mirevel.engine.HasProperties;
import mirevel.engine.context.Attr;
import mirevel.engine.context.Err;
import mirevel.engine.context.Etf;
import mirevel.engine.context.Log;
import mirevel.engine.context.Msg;
import mirevel.engine.handler.TranEvent;
import mirevel.engine.handler.TranHandler;
import mirevel.handler.HandlerPipeLine;
import mirevel.log.ILog;
import mirevel.log.TdLogger;

/*
 <transaction 
 	code="" 
	log_level="ERROR"
	desc="">
	<attr name=""/>
 	<before/>
 	<process></process>
 	<after/>
 </transaction>
 */
public class CTLTransaction extends HasProperties implements ITransaction {
	private String code;
	private String desc;
	private String log_level;
	private Runnable process = null;
	private Runnable before;
	private Runnable after;
	/**
	 * Only "1" counts as open; any other value, null included, makes run refuse the transaction.
	 */
	private String openflag = "1";
	private AttrMap attrs;

	public String getOpenflag() {
		return openflag;
	}

	public void setOpenflag(String openflag) {
		this.openflag = openflag;
	}

	private HandlerPipeLine<TranHandler> pipeline = new HandlerPipeLine<TranHandler>();

	public CTLTransaction() {
		attrs = new AttrMap();
		// Attributes fall back to the AttrMap that was current in Context when this transaction
		// was constructed.
		attrs.setParent(Context.getInstance(AttrMap.class));
	}

	public void run() {
		// Written before the open check, so a refused transaction still has its code and
		// description recorded.
		Etf.setChildValue("TRANCODE", code);
		Etf.setChildValue("TRANDESC", desc);

		if (!"1".equals(openflag)) {
			Msg.set("MsgTyp", "E");
			Msg.set("RspCod", "1000");
			Msg.set("RspMsg", "该交易已经关闭");
			return;
		}

		setMsgLogLevel();
		
		Context.seed(HandlerPipeLine.class, pipeline);
		Context.pushInstance(CTLTransaction.class, this);
		Context.setInstance(AttrMap.class, attrs);
		try {
			pipeline.handle(TranEvent.EVENT.START);
			if (before != null) {
				Log.info("starting before!");
				before.run();
				Log.info("end before!");
			}
			// With no process set this throws NullPointerException, which the outer catch turns
			// into a 9999 response.
			process.run();
			try {
				if (after != null) {
					Log.info("starting after");
					after.run();
					Log.info("end after");
				}
			} catch (Exception e) {
				// 后处理错误不能影响交易的正常返回
				Log.ignore(e);
			}
			
			// Closing happens before END on success; on failure reportError closes instead, so
			// each path closes once.
			closeAllCloseable();
			try {
				pipeline.handle(TranEvent.EVENT.END);
			} catch (Exception e) {
				// 结束错误不能影响交易的正常返回
				Log.ignore(e);
			}
		} catch (Exception e) {
			reportError(e);
		} catch (Throwable e) {
			// Errors and other Throwables are wrapped so reportError, which takes an Exception,
			// handles them with the same message.
			reportError(new RuntimeException(e.getMessage(), e));
		} finally {
			Context.removeInstance(HandlerPipeLine.class);
			Context.popInstance(CTLTransaction.class);
		}
	}

	private void reportError(Exception e) {
		Log.error("当前交易ETF树结构为[%s]", Etf.dumpETF());
		Msg.set("MsgTyp", "E");
		Msg.set("RspCod", "9999");
		Msg.set("RspMsg", e.getMessage());

		closeAllCloseable();
		// An exception thrown by the pipeline here leaves run, though the finally block still
		// restores Context.
		pipeline.handle(e);
		Log.error(e, "[%s]交易出错!%s", Msg.getMessageId(), e.getMessage());
	}

	protected void closeAllCloseable() {
		List<Closeable> list = Context.getListInstance(Closeable.class);
		// A null list means no Closeable was registered, so there is nothing to close.
		if (list == null) {
			return;
		}
		for (Closeable closeable : list) {
			Log.closeQuietly(closeable);
		}
	}

	public void setMsgLogLevel() {
		if (log_level != null) {
			// Needs the ILog instance in Context to be a TdLogger, or the cast throws; a null
			// level leaves the logger unchanged.
			TdLogger log = (TdLogger) Context.getInstance(ILog.class);
			log.setLogLevel(log_level);
		}
	}

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
		
		// 同时记录为当前配置的交易码属性
		Attr.setAttribute("CTLDBParserConfigCode", code);
	}

	public void setProcess(Runnable process) {
		this.process = process;
	}

	public Runnable getProcess() {
		return process;
	}

	public String getDesc() {
		return desc;
	}

	public void setDesc(String desc) {
		this.desc = desc;
	}

	public void setBefore(Runnable before) {
		this.before = before;
	}

	public void setAfter(Runnable after) {
		this.after = after;
	}

	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("CTLTransaction [");
		if (code != null)
			builder.append("code=").append(code).append(", ");
		if (desc != null)
			builder.append("desc=").append(desc).append(", ");
		if (process != null)
			builder.append("process=").append(process).append(", ");
		builder.append("]");
		return builder.toString();
	}

	public String getLog_level() {
		return log_level;
	}

	public void setLog_level(String log_level) {
		this.log_level = log_level;
	}

	public HandlerPipeLine<TranHandler> getPipeline() {
		return pipeline;
	}

	public void addAttr(mirevel.engine.tags.action.Attr attr) {
		// A repeated name replaces the earlier value and records an error in Err.
		Object dup = attrs.put(attr.getName(), attr.getAttr());
		if (dup != null) {
			Err.addError("重复定义交易属性信息[%s]!!", attr.getName());
		}
	}

}
