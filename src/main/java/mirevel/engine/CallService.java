/*
 * Runs a named service or channel of an application on that application's executor within a time
 * limit, swapping the current element on the Etf stack for the one the task produces. callService
 * and callChannel look up the app and its target, work out the limit, pop the element and pass it
 * to executeWithTimeout. That method copies the caller's context without its element and stream
 * stacks, runs the task on the executor and waits on a future. The task may answer early through
 * putResponse, which pops the ResponseCallback pushed there; otherwise the element on top of the
 * task's stack when it returns is the result.
 */
package mirevel.engine;

import com.google.common.base.Throwables;
import com.google.common.util.concurrent.SettableFuture;

import java.io.Closeable;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import javax.inject.Named;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.NumberUtils;
import org.dom4j.Element;

import mirevel.annotations.Optional;
import mirevel.app.IApp;
import mirevel.app.IChannel;
import mirevel.app.ITransContainer;
import mirevel.context.Context;
import mirevel.core.StackedDynObject;
import mirevel.engine.context.Etf;
import mirevel.engine.context.Log;
import mirevel.engine.context.Msg;
import mirevel.engine.tpel.TdChannelContainer;
import mirevel.exception.TdTextException;

public class CallService {

	public interface ResponseCallback {
		public void response(Element etf);
	}

	/**
	 * Returns whichever element completes the future first: a copy sent by putResponse through the
	 * callback, or the task's final top element. A SettableFuture keeps only the first value, so
	 * an early response wins. Task failures are rethrown unchecked with their original cause.
	 */
	static Element executeWithTimeout(final Element etf, final Executor executor, final Runnable task, long timeout_ms)
			throws TimeoutException {
		final SettableFuture<Element> future = SettableFuture.create();
		final ResponseCallback callback = new ResponseCallback() {
			@Override
			public void response(Element etf) {
				future.set(etf);
			}

		};
		// The copy loses the element, input and output stacks and has its Closeable list emptied,
		// so the worker thread starts without the caller's element or streams and gets the popped
		// element pushed instead.
		Context.flush();
		StackedDynObject context = (StackedDynObject) Context.createCopy();
		context.removeStack(Element.class);
		context.removeStack(InputStream.class);
		context.removeStack(OutputStream.class);
		List<Closeable> streams=context.getListInstance(Closeable.class);
		if(streams!=null){
			streams.clear();
		}
		// Context.withContext makes the task run with the copied context on the executor thread;
		// execute can throw RejectedExecutionException, which the callers turn into a busy error.
		executor.execute(Context.withContext(context, new Runnable() {
			@Override
			public void run() {
				try {
					Context.pushInstance(ResponseCallback.class, callback);
					Etf.push(etf);
					task.run();
					// If putResponse already completed the future, this set has no effect.
					future.set(Etf.peek());
				} catch (Throwable e) {
					future.setException(e);
				}
				
			}
		}));
		try {
			return future.get(timeout_ms, TimeUnit.MILLISECONDS);
		} catch (InterruptedException e) {
			throw Throwables.propagate(e);
		} catch (ExecutionException ex) {
			throw Throwables.propagate(ex.getCause());
		} catch (TimeoutException te) {
			// Cancelling the future makes any later set from the still-running task be ignored.
			future.cancel(true);
			throw te;
		}
	}

	/**
	 * The app name defaults to the message's app. The limit is the message's remaining time unless
	 * a timeout in seconds is given, so "30" gives 30000 ms; a non-numeric value gives 0 through
	 * NumberUtils.toLong and is rejected as already timed out. Returns 0 on success.
	 */
	@Named("callservice")
	public static int callService(@Named("app") @Optional String app_name,
			@Named("service") String service,
			@Named("TimOut")@Optional String timeout) throws TimeoutException {

		if (app_name == null) {
			app_name = Msg.getAppName();
		}
		IApp app = getApp(app_name);
		Runnable transaction = getTransaction(app, service);
		long leftTime = Msg.leftTime();
		if (!StringUtils.isEmpty(timeout)) {
			leftTime = NumberUtils.toLong(timeout) * 1000;
		}
		if (leftTime <= 0) {
			String msg = "交易已经超时！取消执行service : " + service;
			Log.error(msg);
			throw new TimeoutException(msg);
		}
		Log.info("开始执行Service %s, 超时时间 : %d毫秒", service, leftTime);
		// The current element is popped and handed to the task; the returned element replaces
		// it on the stack. On failure the popped element is put back.
		Element etf = Etf.pop();
		try {
			etf = executeWithTimeout(etf,
					app, transaction, leftTime);
		} catch (RejectedExecutionException re) {
			Log.error("应用忙！拒绝请求%s!", service);
			throw new RuntimeException("应用忙！拒绝请求" + service);
		} catch (TimeoutException te) {
			Log.error("CallService超时!%s", te.getMessage());
			// The timeout reaches the caller as a TdTextException carrying the message id; the
			// original text is only logged.
			throw new TdTextException("[%s]CallService超时!", Msg.getMessageId());
		} finally {
			Etf.push(etf);
		}

		return 0;
	}

	/**
	 * Requires the app to hold an ITransContainer instance; an unknown code is logged and thrown
	 * rather than returned as null.
	 */
	public static Runnable getTransaction(IApp app, String code) {
		ITransContainer trans_container = app
				.getInstance(ITransContainer.class);

		Runnable transaction = trans_container.getTransaction(code);
		if (transaction == null) {
			Log.error("没有找到交易[" + code + "]");
			throw new RuntimeException("未找到交易" + code);
		}
		return transaction;
	}

	/**
	 * Looks up the AppEngine in the current Context; an unknown app name is logged and thrown.
	 */
	public static IApp getApp(String app_name) {
		AppEngine engine = Context.getInstance(AppEngine.class);
		IApp app = engine.getApp(app_name);
		if (app == null) {
			Log.error("没有找到应用[" + app_name + "]");
			throw new RuntimeException("未找到应用" + app_name);
		}
		return app;

	}

	/**
	 * Valid only inside a task started by executeWithTimeout, because it pops the callback pushed
	 * there. It sends a copy of the current element, so the task can go on changing its own.
	 */
	@Named("putresponse")
	public static int putResponse() {
		ResponseCallback cb = Context.popInstance(ResponseCallback.class);
		cb.response(Etf.peek().createCopy());
		return 0;
	}

	/**
	 * Unlike callService, this sets the process id to the transaction code, dumps the message, and
	 * defaults to a fixed limit of 2 * 60 * 1000 = 120000 ms instead of the message's remaining
	 * time.
	 */
	@Named("callchannel")
	public static int callChannel(
			@Named("app") @Optional String app_name,
			@Named("channel") String channel_code,
			@Named("code") String trans_code,
			@Named("TimOut")@Optional String timeout) throws TimeoutException {
		Msg.setProcessId(trans_code);
		if (app_name == null) {
			app_name = Msg.getAppName();
		}
		IApp app = getApp(app_name);
		IChannel channel = getChannel(app, channel_code);
		
		Msg.dump();

		long leftTime = 2 * 60 * 1000;
		if (!StringUtils.isEmpty(timeout)) {
			leftTime = NumberUtils.toLong(timeout) * 1000;
		}
		if (leftTime <= 0) {
			String msg = "交易已经超时！取消执行channel : " + channel_code;
			Log.error(msg);
			throw new TimeoutException(msg);
		}
		Log.info("开始执行channel %s, 超时时间 : %d毫秒", channel_code, leftTime);
		// The same pop, replace and push-back sequence as in callService: on failure the popped
		// element is restored.
		Element etf = Etf.pop();
		try {
			etf = executeWithTimeout(etf, app, channel,
					leftTime);
		} catch (RejectedExecutionException re) {
			Log.error("应用忙！拒绝请求%s!", channel_code);
			throw new RuntimeException("应用忙！拒绝请求" + channel_code);
		} catch (TimeoutException te) {
			Log.error("CallChannel超时!%s", te.getMessage());
			throw new TdTextException("[%s]CallChannel超时!", Msg.getMessageId());
		} finally {
			Etf.push(etf);
		}

		return 0;
	}

	/**
	 * Requires the app to hold a TdChannelContainer; an unknown channel name is logged and thrown.
	 */
	public static IChannel getChannel(IApp app, String channel_name) {
		TdChannelContainer channels = app.getInstance(TdChannelContainer.class);
		IChannel channel = channels.getChannel(channel_name);
		if (channel == null) {
			Log.error("没有找到channel[" + channel_name + "]");
			throw new RuntimeException("未找到channel" + channel_name);
		}
		return channel;

	}

}
