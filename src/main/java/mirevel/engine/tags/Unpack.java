/*
 * Runs its child items against an input taken from the source expression. A byte[] or String
 * result is turned into a ByteArrayInputStream pushed through BS.pushInput when dataType is "bin",
 * or a StringReader pushed under Reader in Context when it is "asc". When dest is set, the node
 * returned by Msg.addNode becomes the current Etf node while the children run. Everything pushed
 * is popped in finally, even if a child throws. type and deli are exposed to same-package classes
 * through getters.
 */
package mirevel.engine.tags;

import java.io.ByteArrayInputStream;
import java.io.Reader;
import java.io.StringReader;

import org.apache.commons.lang.math.NumberUtils;

import mirevel.context.Context;
import mirevel.engine.context.BS;
import mirevel.engine.context.Err;
import mirevel.engine.context.Etf;
import mirevel.engine.context.Log;
import mirevel.engine.context.Msg;
import mirevel.expr.functions.TdExprException;

public class Unpack extends ContainerAction implements Runnable, ItemContainer {

	private String type = "fixed";
	/**
	 * Only "bin" and "asc" (case-insensitive) make run push an input; any other value pushes
	 * nothing.
	 */
	private String dataType = "bin";
	private String deli;
	private Object source;
	private String dest;
	private String deliAsc;

	
	/**
	 * The error is recorded, yet deli is still set, so "300" stores char 300. Non-numeric text
	 * gives char 0.
	 */
	public void setDeli_asc(String deliAsc) {
		this.deliAsc = deliAsc;
		int parseInt = NumberUtils.toInt(deliAsc.trim());
		if (parseInt < 0 || parseInt > 255) {
			Err.addError("[%s] [deli_asc]配置不合法!", this);
		}
		deli = String.valueOf((char) parseInt);
	}
	
	public void setType(String type) {
		if (!type.equals("deli") && !type.equals("fixed")) {
			Err.addError("[%s] [type]配置不合法![type]值必须为[deli],[fixed]之一", this);
		} else {
			this.type = type;
		}
	}

	public void setDest(String dest) {
		this.dest = dest;
	}

	public void setDeli(String deli) {
		this.deli = deli;
	}

	public void setSource(String source) {
		this.source = Msg.parseExp(source);
	}

	
	@Override
	public void run() {
		ByteArrayInputStream byteIn = null;
		Reader reader = null;
		if (source != null) {
			Object object = null;
			try {
				object = Msg.getExpValue(source);
			} catch (TdExprException e) {
				Log.error(e, "[%s]表达式取值失败,[%s]", source);
				throw new IllegalStateException("执行表达式失败", e);
			}
			// Other results, such as null or numbers, push no input, so the children read whatever
			// input is already current.
			if (object instanceof byte[]) {
				if ("bin".equalsIgnoreCase(dataType)) {
					byteIn = new ByteArrayInputStream((byte[]) object);
				} else if("asc".equalsIgnoreCase(dataType)) {
					// new String(byte[]) and getBytes() below use the platform default charset.
					reader = new StringReader(new String((byte[]) object));
				}
				Log.info("source=============>[%s][%s]", source, new String((byte[]) object));
			} else if (object instanceof String) {
				if ("bin".equalsIgnoreCase(dataType)) {
					byteIn = new ByteArrayInputStream(((String) object).getBytes());
				} else if("asc".equalsIgnoreCase(dataType)) {
					reader = new StringReader((String) object);
				}
				Log.info("source=============>[%s][%s]", source, object);
			}
			if (byteIn != null) {
				BS.pushInput(byteIn);
				Log.info("unpack字节流");
			} else if (reader != null) {
				Context.pushInstance(Reader.class, reader);
				Log.info("unpack字符流!");
			}
		}
		if (dest != null) {
			Etf.push(Msg.addNode(dest));
		}
		try {
			runChilds();
		} finally {
			// byteIn and reader are never both set, so at most one input is popped.
			if (byteIn != null) {
				BS.popInput();
			} else if (reader != null) {
				Context.popInstance(Reader.class);
			}
			if (dest != null) Etf.pop();
		}
	}

	@Override
	public String toString() {
		return "Unpack [type="
				+ type
				+ (deli != null ? ", deli=" + deli : "")
				+ (source != null ? ", source=" + source : "")
				+ (dest != null ? ", dest=" + dest : "")
				+ (deliAsc != null ? ", deli_asc=" + deliAsc : "")
				+ "]";
	}

	@Override
	public Object createItem() {
		return new UnpackItem(this);
	}

	/**
	 * Performs no checks; it only logs.
	 */
	public void loadAfter() {
		Log.info("calling unpack.loadAfter!");
	}
	
	protected String getDeli() {
		return deli;
	}

	protected String getType() {
		return type;
	}

	public String getDataType() {
		return dataType;
	}

	public void setDataType(String dataType) {
		this.dataType = dataType;
	}

}
