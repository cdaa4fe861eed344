/*
 * Produces one field of a packed message. Setters configure the item; loadAfter then copies type,
 * and deli and necessary where unset, from the owning Pack, and checks length and format. run gets
 * the value through resolveValue, which first writes any offset padding and then tries expr, then
 * the Msg entry under name, then the default value. A missing value fails when necessary is "yes"
 * and otherwise becomes an empty string. With length set, toBytes fits the value to exactly
 * byteLength bytes. Otherwise the value is encoded in the Context charset and may be passed
 * through format. A delimiter follows when type is "deli".
 */
package mirevel.engine.tags;

import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.IllegalFormatException;
import java.util.MissingFormatArgumentException;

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

public class PackItem implements Runnable, IFileParser {

	private final Pack pack;
	
	private String name;
	private Object expr; 
	/**
	 * Null means the value is inherited from the pack in loadAfter.
	 */
	private String necessary = null;
	private String value;
	private String format;
	private String desc;
	private String length;
	private String deli;
	private String type;
	private String deliAsc;
	private int offset = 0;
	/**
	 * Stays null unless setOffset gets a non-negative value; it is then written before every
	 * value.
	 */
	private byte[] offsetPadding = null;
	private byte fillByte = " ".getBytes()[0];
	/**
	 * Set from length in loadAfter; run only uses it when length is non-null.
	 */
	private int byteLength = Integer.MIN_VALUE;
	
	
	
	public PackItem(Pack pack) {
		super();
		this.pack = pack;
	}

	/**
	 * Unlike Pack.setDeli_asc, an out-of-range value is recorded through Err and deli is left
	 * unchanged.
	 */
	public void setDeli_asc(String deliAsc) {
		this.deliAsc = deliAsc;
		int parseInt = NumberUtils.toInt(deliAsc.trim());
		if (parseInt >= 0 && parseInt <= 255) {
			deli = String.valueOf((char) parseInt);
		} else {
			Err.addError("[%s] [deli_asc]配置不合法!", this);
		}
	}

	public void setDeli(String deli) {
		this.deli = deli;
	}

	public void setLength(String length) {
		this.length = length;
	}
	
	/**
	 * Only the first byte in the platform charset is kept; an empty string throws
	 * ArrayIndexOutOfBoundsException.
	 */
	public void setFill_char(String fillChar) {
		fillByte = fillChar.getBytes()[0];
	}

	/**
	 * Accepts -128 to 255, so both signed and unsigned byte values work; 200 becomes -56, the same
	 * bit pattern 0xC8. Non-numeric text throws NumberFormatException.
	 */
	public void setFill_asc(String fillAsc) {
		Integer fillAscUint = Integer.valueOf(fillAsc);
		if (fillAscUint <= 255 && fillAscUint >= -128) {
			fillByte = fillAscUint.byteValue(); 
		} else {
			throw new IllegalArgumentException("fill_asc参数配置不正确");
		}
	}

	@Override
	public void run() {
		// resolveValue has already written any offset padding, even if the check below then
		// throws.
		Object object = resolveValue();
		if (object == null) {
			if("yes".equalsIgnoreCase(necessary)) {
				Log.error("当前ETF树中不存在节点[" + name + "],且未配置默认值!");
				throw new RuntimeException("当前ETF树中不存在节点["
						+ name + (desc == null ? "]" : "][" + desc + "]"));
			} else {
				// With length set, an empty value comes out as byteLength fill bytes.
				object = "";
				if(Log.isInfoEnabled()) Log.info("当前ETF树中不存在节点[%s][necessary = \"no\"]", name);
			}
		}
		try {
			// Fixed-length path: exactly byteLength bytes are written, and format is not applied.
			if (length != null) {
				byte[] bytes = toBytes(object);
				BS.write(bytes);
				if (Log.isInfoEnabled()) {
					LogExt.filterInfo("添加域  [" + name + "] = [" + byteLength + "][%s]", name, new String(bytes));
				}
			} else {
				Charset charset = Context.peekInstance(Charset.class);
				if (charset == null) {
					charset = Charset.defaultCharset();
				}
				byte[] marshalByte = null;
				if (object instanceof byte[]) {
					marshalByte = (byte[]) object; 
				} else {
					marshalByte = object.toString().getBytes(charset);
				}
				// A byte[] value is decoded back into text for format, so bytes that are not valid
				// in the charset may change.
				String marshalString = new String(marshalByte, charset);
				if (format != null) {
					// For example, format "%-5s" with "ab" writes "ab   ".
					marshalByte = String.format(format, marshalString).getBytes(charset);
				}
				BS.write(marshalByte);
				if (Log.isInfoEnabled()) {
					LogExt.filterInfo("添加域  [" + name + "] = [" + marshalByte.length + "][%s]", name, marshalString);
				}
			}
		} catch (IllegalFormatException e) {
			Log.error(e, "组包格式化出错! format=%s, value=%s, error message=%s", format, object, e.getMessage());
			throw e;
		}
		// type was copied from the pack in loadAfter, and the delimiter follows every item,
		// including the last.
		if ("deli".equalsIgnoreCase(type)) {
			BS.write(deli.getBytes());
		}
	}

	/**
	 * Returns expr's result if expr is set, else the Msg value under name, else the default value,
	 * which may be null. Non-byte results become Strings, so a null from an expression becomes the
	 * text "null" and never reaches the necessary check in run.
	 */
	private Object resolveValue() {
		if (offsetPadding != null) {
    		Log.info("执行偏移处理,偏移[%d] byte", offsetPadding.length);
    		BS.write(offsetPadding);
    	}
		Object object = null;
		if (expr != null) {
			try {
				object = Msg.getExpValue(expr);
			} catch (TdExprException e) {
				Log.error("取表达式[%s]值失败", expr);
				throw new IllegalStateException("取表达式[" + expr + "]值失败", e);
			}
			
			if (!(object instanceof byte[])) {
				object = String.valueOf(object);
			}
			return object;
		} 
		if (name != null) {
			object = Msg.get(name);
			if (object != null) {
				if (!(object instanceof byte[])) {
					object = String.valueOf(object);
				}
				return object;
			}
		}
		if (value != null) if(Log.isInfoEnabled()) Log.info("获取默认值域  [value] = [%d][%s]", value.getBytes().length, value);
		return value;
	}

	/**
	 * Pads on the left with fillByte and truncates on the right. With byteLength 6, "abc" gives
	 * padStart 3 and "   abc". "abcdefgh" gives padStart 0 and copies only "abcdef".
	 */
	private byte[] toBytes(Object object) {
		byte[] results = null;
		if (object instanceof byte[]) {
			results = (byte[]) object;
		} else {
			Charset charset = Context.peekInstance(Charset.class);
			if (charset == null) {
				charset = Charset.defaultCharset();
			}
			results = object.toString().getBytes(charset);
			if (Log.isDebugEnabled()) Log.debug("当前字符集%s, %s, %s", charset.toString(), object.toString(), TdByteUtil.toBin(results));
		}
		// An exact match returns the same array without copying.
		if (results.length == byteLength) {
			return results;
		} else {
			byte[] temp = new byte[byteLength];
			int padStart = byteLength - results.length;
			if (padStart < 0) {
				padStart = 0;
				Log.warn("当前ETF树节点[%s][%s]长度大于指定长度[%s],系统自动截取前[%s]位参与组包!!!", name, object, byteLength, byteLength);
			}
			Arrays.fill(temp, fillByte);
			System.arraycopy(results, 0, temp, padStart, byteLength - padStart);
			return temp;
		}
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setNecessary(String necessary) {
		this.necessary = necessary;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public void setDesc(String desc) {
		this.desc = desc;
	}

	public void setFormat(String format) {
		this.format = format;
	}

	/**
	 * The expression is parsed once here and only evaluated in run.
	 */
	public void setExpr(String exps) {
		this.expr = Msg.parseExp(exps);
	}
	
	/**
	 * Integer.parseInt throws on non-numeric text. A negative value is recorded through Err and
	 * leaves offsetPadding null, so no padding is written.
	 */
	public void setOffset(String offset) {
		this.offset = Integer.parseInt(offset.trim());
		if (this.offset < 0) {
			Err.addError("[%s] offset 参数配置错误,%d < 0", this, this.offset);
		} else {
			offsetPadding = new byte[this.offset];
			Arrays.fill(offsetPadding, " ".getBytes()[0]);
		}
	}

	@Override
	public String toString() {
		return "PackItem ["
				+ (name != null ? "name=" + name : "")
				+ (expr != null ? ", expr=" + expr : "")
				+ (necessary != null ? ", necessary=" + necessary : "")
				+ (value != null ? ", value=" + value : "")
				+ (desc != null ? ", desc=" + desc : "")
				+ (length != null ? ", length=" + length : "")
				+ (deli != null ? ", deli=" + deli : "")
				+ (type != null ? ", type=" + type : "")
				+ (deliAsc != null ? ", deli_asc=" + deliAsc : "") + "]";
	}

	@Override
	public void loadAfter() {
		if (name == null) {
			Err.addError("[%s] [name]属性不允许为空", this);
			return;
		}
		type = pack.getType();
		if (deli == null) {
			deli = pack.getDeli();
		}
		if (necessary == null) {
			necessary = pack.getNecessary();
		}
		
		// Non-delimiter items need at least one of format, length or expr, since otherwise nothing
		// defines the field's shape.
		if (!"deli".equalsIgnoreCase(type)) {
			deli = null;
			deliAsc = null;
			if (format == null && length == null && expr == null) {
				Err.addError("[%s] 非分隔符报文不允许属性[length][format]同时为空", this);
				return;
			}
		} else {
			// Delimiter items without a format use "%s", which writes the value unchanged.
			if (format == null) {
				format = "%s";
			}
		}
		// run writes length bytes whenever length is set, whatever the type or format.
		if (length != null) {
			// isNumeric accepts only digits, so " 12 " passes once trimmed, but "-1" or "1.5" are
			// rejected.
			length = length.trim();
			if (!StringUtils.isNumeric(length)) {
				Err.addError("[%s] 的[length]属性必须为数字", this);
				return;
			} else {
				// A digit string beyond int range makes NumberUtils.toInt return 0.
				byteLength = NumberUtils.toInt(length);
				// The limit is 20,971,520 bytes; a larger value is recorded through Err, but
				// byteLength still keeps it.
				if (byteLength > 20 * 1024 * 1024) {
					Err.addError("[%s] 的[length][%s]属性报文节点太长，平台拒绝处理", this, String.valueOf(byteLength));
				}
			}
		}
		try {
			if (format != null) {
				// A trial format call with no arguments checks the syntax. "%s" throws
				// MissingFormatArgumentException and is accepted, while "%q" throws another
				// IllegalFormatException and is recorded.
				String.format(format);
			}
		} catch (MissingFormatArgumentException e) {
			// a format that needs arguments is valid here
		} catch (IllegalFormatException e) {
			Err.addError("[%s]格式错误:%s", format, e.getMessage());
		}
	}

	public String getName() {
		return name;
	}

	public String getExpr() {
		// Returns the parsed expression's toString, not necessarily the text given to setExpr.
		return expr == null ? null : expr.toString();
	}

	public String getValue() {
		return value;
	}

	public String getLength() {
		return length;
	}

	public String getNecessary() {
		return necessary;
	}

	public String getFormat() {
		return format;
	}

	public String getDesc() {
		return desc;
	}

	
}
