/*
 * Builds the outgoing message for the current transaction code by finding that code in a list of
 * ITF channels and running the transaction's pack step. ITF names are collected through setITF and
 * resolved to channel suppliers in loadAfter. call then takes the code from the configured
 * supplier or the message's process id, picks an output target from the dest supplier, and runs
 * the pack with the configured charset pushed on the context.
 */
package mirevel.engine;

import com.google.common.base.Supplier;
import com.google.common.collect.Lists;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.List;
import java.util.concurrent.Callable;

import javax.inject.Named;

import mirevel.RunnableFilter;
import mirevel.context.Context;
import mirevel.engine.context.BS;
import mirevel.engine.context.Err;
import mirevel.engine.context.IFileParser;
import mirevel.engine.context.Log;
import mirevel.engine.context.Msg;
import mirevel.engine.parser.TpelParser;
import mirevel.engine.tags.container.ITFChannel;
import mirevel.engine.tags.container.ITFTransaction;
import mirevel.exception.TdParseException;
import mirevel.exception.TdTextException;

@Named("pack")
public class Pack implements Callable<Integer>, IFileParser {
	private List<String> itfNames = Lists.newArrayList();
	private Supplier<ITFChannel>[] channels;
	private Supplier<String> codeSupplier;
	private Supplier destSupplier;
	private Charset charset;

	public void setITF(String itf) {
		itfNames.add(itf);

	}

	@Override
	public void loadAfter() {
		// Resolution errors are collected through Err rather than thrown, so loading continues
		// past a bad name.
		TpelParser parser = Context.getInstance(TpelParser.class);
		int i = 0;
		channels = new Supplier[itfNames.size()];
		for (String name : itfNames) {
			try {
				channels[i++] = parser.getSupplier(ITFChannel.class, name);
			} catch (TdParseException e) {
				Err.addError(e.getMessage());
			}

		}
	}

	@Override
	public Integer call() throws Exception {

		String code = codeSupplier == null ? Msg.getProcessId() : codeSupplier
				.get();
		OutputStream dest = null;
		RunnableFilter filter = null;
		// The dest value may be an OutputStream, a File opened here, or a RunnableFilter that
		// wraps the pack run; any other type is an error.
		if (destSupplier != null) {
			Object obj = destSupplier.get();
			if (obj instanceof OutputStream) {
				dest = (OutputStream) obj;
			} else if (obj instanceof File) {
				dest = new FileOutputStream((File) obj);
			} else if (obj instanceof RunnableFilter) {
				filter = (RunnableFilter) obj;
			} else {
				Log.error("不支持的dest类型", obj.getClass());
				throw new RuntimeException("pack 不支持的dest类型" + obj.getClass());
			}
		}
		Runnable pack = null;
		ITFTransaction transaction = null;
		// Channels are searched in the order their ITF names were added, and the first one that
		// knows the code is used.
		for (Supplier<ITFChannel> channel : channels) {
			transaction = channel.get().getTransaction(code);
			if (transaction != null) {
				break;
			}
		}
		if (transaction == null) {
			Log.error("没有找到交易码[" + code + "]");
			throw new TdTextException("[%s]Pack未找到交易码%s",
					Msg.getMessageId(), code);
		} else {
			// The transaction's log level and time-out are applied before its pack runs.
			transaction.setMsgLogLevel();
			transaction.setMsgTimeOut();
			pack = transaction.getPack();
		}
		if (pack != null) {
			if (dest != null) {
				// The stream becomes the BS output for the pack run, then is popped and closed
				// even if the pack throws; a supplied OutputStream is closed as well.
				BS.pushOutput(dest);
				try {
					runWithCharset(pack);
				} finally {
					BS.popOutput();
					dest.close();
				}
			} else if (filter != null) {
				filter.run(pack);
			} else {
				runWithCharset(pack);
			}
		}
		return 0;
	}

	/**
	 * The charset is pushed only when one is configured and popped in finally, which keeps the
	 * context stack balanced.
	 */
	void runWithCharset(Runnable pack) {
		if (charset != null) {
			Context.pushInstance(Charset.class, charset);
		}
		try {
			pack.run();
		} finally {
			if (charset != null) {
				Context.popInstance(Charset.class);
			}
		}

	}

	public void setCode(Supplier<String> code) {
		this.codeSupplier = code;

	}

	public void setDest(Supplier dest) {
		this.destSupplier = dest;
	}

	/**
	 * Charset.forName throws for an unknown name, so a bad charset fails at configuration rather
	 * than at call time.
	 */
	public void setCharset(String charset) {
		this.charset = Charset.forName(charset);

	}

}
