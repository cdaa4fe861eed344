/*
 * Reads one field of an incoming message and stores it under its name with Msg.set, then
 * optionally replaces it with the value of a configured expression. Setters fill the item from
 * configuration. loadAfter then copies type, a fallback delimiter and dataType from the owning
 * Unpack. run must come after loadAfter, because readData dereferences type and dataType. For type
 * "deli" text is read character by character from the context's Reader up to the delimiter; for
 * other types a fixed or computed byte count is read and decoded with the context charset.
 */
package mirevel.engine.tags;

import com.google.common.base.Throwables;

import java.io.IOException;
import java.io.Reader;
import java.nio.charset.Charset;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.NumberUtils;

import mirevel.context.Context;
import mirevel.engine.context.BS;
import mirevel.engine.context.Err;
import mirevel.engine.context.IFileParser;
import mirevel.engine.context.Log;
import mirevel.engine.context.Msg;
import mirevel.expr.functions.TdExprException;
import mirevel.log.LogExt;
import mirevel.util.TdByteUtil;

public class UnpackItem implements Runnable, IFileParser {
	private String name;
	private Object length;
	private Object expr;
	private String desc;
	private String type;
	private String deli;
	/**
	 * Upper bound for a literal length, 5 * 1024 * 1024 = 5242880; setLength("6000000") reports an
	 * error and leaves length unset.
	 */
	private static final int MAX_LENGTH = 1024 * 1024 * 5;
	private String deliAsc;
	private int offset = 0;
	private final Unpack unpack;
	private String dataType = null;
	
	

	public UnpackItem(Unpack unpack) {
		super();
		this.unpack = unpack;
	}

	/**
	 * "-1" sets length to -1 instead of a delimiter, which readData takes as "read all remaining
	 * bytes". Any other value is a character code from 0 to 255, so "124" gives deli "|". Text
	 * that NumberUtils.toInt cannot parse becomes 0, which gives character code 0.
	 */
	public void setDeli_asc(String str) {
		if ("-1".equals(str)) {
			length = -1;
			return;
		}

		deliAsc = str;
		int asc = NumberUtils.toInt(str.trim());
		if (asc < 0 || asc > 255) {
			Err.addError("[%s] [deli_asc]配置不合法!", this);
		} else {
			deli = String.valueOf((char) asc);
		}
	}

	public void setDeli(String deli) {
		this.deli = deli;
	}

	

	// 获取报文内容，并且根据调整项存放到指定的Lable中
	@Override
	public void run() {
		String result = readData();

		// The raw value is stored before the expression runs. If the expression succeeds, its
		// result replaces the raw value under the same name; if it fails, the raw value stays and
		// an IllegalStateException ends the item.
		Msg.set(name, result);

		if (Log.isInfoEnabled())
			LogExt.filterInfo("获取域  [" + name + "] = [%s]", name, result);

		if (expr != null) {
			try {
				Object exprResult = Msg.getExpValue(expr);
				Msg.set(name, exprResult);

				if (Log.isInfoEnabled())
					LogExt.filterInfo("执行表达式[" + name + "]=[" + expr
							+ "]->[%s]", name, String.valueOf(exprResult));

			} catch (TdExprException e) {
				Log.error(e, String.format("执行表达式[%s]失败!", expr));
				throw new IllegalStateException("执行表达式失败", e);
			}
		}
	}

	private String readData() {
		if (type.equalsIgnoreCase("deli"))
			return readToDelimiter();

		Charset charset = Context.peekInstance(Charset.class);
		if (charset == null)
			charset = Charset.defaultCharset();

		// The skipped bytes are only logged, not kept, and offset 0 skips nothing; setOffset
		// reports negative values.
		if (offset > 0)// 需要执行偏移处理
		{
			byte[] answer = BS.read(offset);
			Log.info("执行偏移处理,忽略偏移内容为[%d][%s]", offset,
					new String(answer, charset));
		}

		// 获取长度
		int len = 0;
		// setLength and setDeli_asc store literal lengths as Integer. Any other object is an
		// expression from Msg.parseExp and is evaluated here, once per message.
		if (length instanceof Integer)
			len = (Integer) length;
		else {
			try {
				// A failed length expression fails the unpack, as a failed expr does.
				len = getLengthValue();
			} catch (TdExprException e) {
				Log.error(e, "获取[%s]长度时出错!", this);
				throw new IllegalStateException("获取长度时出错", e);
			}
		}

		String answer = null;
		if (dataType.equalsIgnoreCase("bin")) {// 字符串处理
			// -1 reads everything left, as set by setDeli_asc("-1"); any other value reads exactly
			// len bytes.
			if (len != -1) {
				byte[] answerBytes = BS.read(len);
				if (Log.isDebugEnabled()) {
					Log.debug("字符编码%s, 原始字节%s", charset.toString(),
							TdByteUtil.toHex(answerBytes));
				}

				answer = new String(answerBytes, charset);
			} else {
				Log.info("从当前通讯报文中读取全部剩余报文！");
				answer = new String(BS.readAll(), charset);
			}
		} else {
			Log.error("平台马上就要实现的功能!!!!!!!!!!!!!!!!!!");
		}

		return answer;
	}

	/**
	 * Only the first character of deli counts, and end of stream also ends the field. The
	 * delimiter is consumed but not returned: with input "ab,cd" and deli "," the result is "ab",
	 * and the next read starts at 'c'. An IOException is rethrown unchecked.
	 */
	private String readToDelimiter() {
		Reader reader = Context.peekInstance(Reader.class);
		StringBuilder sb = new StringBuilder(256);
		char d = deli.charAt(0);
		try {
			while (true) {
				int ch = reader.read();
				if (ch == -1 || ch == d)
					break;
				sb.append((char) ch);
			}
		} catch (IOException e) {
			throw Throwables.propagate(e);
		}
		return sb.toString();
	}

	int getLengthValue() {
		return Msg.getExpValue(length, int.class);
	}

	public void setName(String name) {
		this.name = name;
	}

	/**
	 * Digits-only text becomes a fixed Integer length. Anything else is parsed as an expression,
	 * including "-1", because isNumeric rejects the minus sign.
	 */
	public void setLength(String str) {
		str = str.trim();
		if (StringUtils.isNumeric(str)) {
			if (Integer.parseInt(str) > MAX_LENGTH) {
				Err.addError("length 长度[%s]>[%d]", str, MAX_LENGTH);
				return;
			}
			length = Integer.parseInt(str);
		} else {
			length = Msg.parseExp(str);
		}
	}

	public void setExpr(String str) {
		expr = Msg.parseExp(str);
	}

	public void setDesc(String desc) {
		this.desc = desc;
	}

	public void setOffset(String str) {
		offset = Integer.parseInt(str.trim());
		if (offset < 0)
			Err.addError("[%s] offset 参数配置错误,%d < 0", this, offset);
	}

	@Override
	public String toString() {
		return new StringBuilder()
				.append("UnpackItem [")
				.append(name != null ? "name=" + name : "")
				.append(expr != null ? ", expr=" + expr : "")
				.append(desc != null ? ", desc=" + desc : "")
				.append(length != null ? ", length=" + length : "")
				.append(deli != null ? ", deli=" + deli : "")
				.append(type != null ? ", type=" + type : "")
				.append(deliAsc != null ? ", deli_asc=" + deliAsc : "")
				.append("]").toString();
	}

	/**
	 * A missing name is reported and stops before type is set. Non-deli items need a length; deli
	 * items without their own delimiter take the Unpack's one.
	 */
	@Override
	public void loadAfter() {
		if (name == null) {
			Err.addError("[%s] [name]属性不允许为空", this);
			return;
		}

		type = unpack.getType();
		if (!"deli".equalsIgnoreCase(type)) {// 字节拆包
			if (length == null) {
				Err.addError("[%s]非分隔符报文[length]属性不允许为空", this);
				return;
			}
		} else {
			if (deli == null) {
				deli = unpack.getDeli();
			}
		}

		dataType = unpack.getDataType();
		Log.info("设置当前Item [%s] dataType属性[%s]", this, dataType);
	}

	public String getName() {
		return name;
	}

	public String getLength() {
		return length == null ? null : length.toString();
	}

	public String getExpr() {
		return expr == null ? null : expr.toString();
	}

	public String getDesc() {
		return desc;
	}

	public String getDeli() {
		return deli;
	}

}
