/*
 * Keeps interface transactions by code and fills in the channel's timeout and log level for those
 * that lack them. Defaults are copied when a transaction is added, so the channel's setters must
 * run first. pack and unpack push the given stream into Context, run that transaction's runnable
 * and pop the stream even if the runnable throws.
 */
package mirevel.engine.tags.container;

import com.google.common.collect.Maps;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;

import mirevel.context.Context;
import mirevel.engine.itf.ITF;

/*
 * <channel 
 *		timeout="30"
 *		log_level="ERROR">
 *		<transaction></transaction>
 * </channel>
 */
public class ITFChannel implements ITF {

	private String log_level = "ERROR";
	private int timeout;
	private Map<String, ITFTransaction> trans = Maps.newHashMap();

	public void addTransaction(ITFTransaction tran) {
		// Example: with a channel timeout of 30, a transaction declaring 0 gets 30, while one
		// declaring 5 keeps 5.
		if (tran.timeout == 0) {
			tran.setTimeout(timeout);
		}

		if (tran.getLog_level() == null) {
			tran.setLog_level(log_level);
		}

		// A second transaction with the same code replaces the first.
		trans.put(tran.getCode(), tran);
	}

	public void setLog_level(String log_level) {
		this.log_level = log_level;
	}

	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("ITFChannel [log_level=").append(log_level)
				.append(", trans=").append(trans).append("]");
		return builder.toString();
	}

	public ITFTransaction getTransaction(String transId) {
		return trans.get(transId);
	}

	public int getTimeout() {
		return timeout;
	}

	public void setTimeout(int timeout) {
		this.timeout = timeout;
	}

	public String getLog_level() {
		return log_level;
	}

	public Map<String, ITFTransaction> getTrans() {
		return trans;
	}

	/**
	 * False both for an unknown code and for a transaction without a pack step; hasUnpacker works
	 * the same way.
	 */
	public boolean hasPacker(String tranCode) {
		ITFTransaction tranItf = trans.get(tranCode);
		if (tranItf == null) {
			return false;
		}

		if (tranItf.getPack() != null) {
			return true;
		}

		return false;
	}

	public boolean hasUnpacker(String tranCode) {
		ITFTransaction tranItf = trans.get(tranCode);
		if (tranItf == null) {
			return false;
		}

		if (tranItf.getUnpack() != null) {
			return true;
		}

		return false;
	}

	/**
	 * Expects hasPacker(tranCode) to be true, since the transaction and its pack runnable are used
	 * without checks.
	 */
	public void pack(String tranCode, OutputStream os) {
		Context.pushInstance(OutputStream.class, os);
		try {
			trans.get(tranCode).getPack().run();
		} finally{
			Context.popInstance(OutputStream.class);
		}
	}

	public void unpack(String tranCode, InputStream is) {
		Context.pushInstance(InputStream.class, is);
		try {
			trans.get(tranCode).getUnpack().run();
		} finally{
			Context.popInstance(InputStream.class);
		}
	}
}
