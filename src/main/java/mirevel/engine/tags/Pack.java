/*
 * Writes its children's output as one packed message. run may first push a ByteArrayOutputStream
 * under OutputStream in Context; the buffered bytes are then sent with BS.write at the end, even
 * if a child throws. runFromSource can make the first child of an Etf source node current while
 * doRun runs. doRun either runs the children straight through and then appends the parent pack's
 * delimiter, or stores BS.withOutput(runChilds) in Msg under dest. Setters configure the pack, and
 * loadAfter rejects cache combined with dest.
 */
package mirevel.engine.tags;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.util.Iterator;

import org.apache.commons.lang.math.NumberUtils;
import org.dom4j.Element;

import mirevel.context.Context;
import mirevel.engine.context.BS;
import mirevel.engine.context.Err;
import mirevel.engine.context.Etf;
import mirevel.engine.context.Log;
import mirevel.engine.context.Msg;

public class Pack extends ContainerAction implements Runnable, ItemContainer {

	private Pack parent;
	private String source;
	private String dest;
	/**
	 * setType only accepts "deli" or "fixed"; any other value leaves this default in place.
	 */
	private String type = "fixed";
	private String deli;
	private String deliAsc;
	private boolean cache = false;
	private int cacheSize = 256;
	/**
	 * Items that set no necessary of their own copy this value in PackItem.loadAfter.
	 */
	private String necessary = "yes";

	protected String getNecessary() {
		return necessary;
	}

	public void setNecessary(String necessary) {
		this.necessary = necessary;
	}

	/**
	 * NumberUtils.toInt yields 0 for text it cannot parse, so "x" gives char 0, while "44" gives
	 * ",". Out-of-range values throw at once rather than being recorded through Err.
	 */
	public void setDeli_asc(String deliAsc) {
		this.deliAsc = deliAsc;
		int parseInt = NumberUtils.toInt(deliAsc.trim());
		if (parseInt >= 0 && parseInt <= 255) {
			deli = String.valueOf((char) parseInt);
		} else {
			throw new RuntimeException("[deli_asc]配置不合法!");
		}
	}

	protected String getType() {
		return type;
	}

	protected String getDeli() {
		return deli;
	}
	
	@Override
	public void run() {
		Log.info("进入Pack[%s]", this);
		if (cache) {
			// The push happens before the try so the pop in finally always has a matching push.
			Context.pushInstance(OutputStream.class, new ByteArrayOutputStream(cacheSize));
		}
		try {
			runFromSource();	
		} finally {
			if (cache) {
				// Popping in finally keeps the Context stack balanced; the bytes buffered so far
				// are written even when a child failed.
				byte[] content = ((ByteArrayOutputStream) Context.popInstance(OutputStream.class)).toByteArray();
				BS.write(content);
				Log.debug("发送缓存的数据报文:[%d][%s]", content.length, new String(content));
			}
		}
	}

	private void runFromSource() {
		if (source != null) {
			// Only the first child of source is used; any further children are ignored.
			Iterator iter = Etf.childs(source).iterator();
			if (iter.hasNext()) {
				Etf.push((Element) iter.next());
				try {
					doRun();
				} finally {
					Etf.pop();
				}
			} else {
				fail("在ETF树中没有找到名为" + source + "的节点及子节点");
			}
		} else {
			doRun();
		}
	}

	public void doRun() {
		if (dest == null) {
			runChilds();
			// A nested pack inside a delimiter-type pack writes the parent's delimiter after its
			// own output.
			if (parent != null && "deli".equalsIgnoreCase(parent.type)) {
				BS.write(parent.deli.getBytes());
			}
		} else {
			// With dest set, no parent delimiter is written.
			Msg.set(dest, BS.withOutput(runChilds));
		}
	}

	public void setType(String type) {
		// A rejected value is recorded through Err, and type keeps its previous value.
		if (!type.equals("deli") && !type.equals("fixed")) {
			Err.addError("[%s] [type]配置不合法![type]值必须为deli,fixed中的一个", this);
		} else {
			this.type = type;
		}
	}

	public void setDeli(String deli) {
		this.deli = deli;
	}

	public void setDest(String dest) {
		this.dest = dest;
	}

	public void setSource(String source) {
		this.source = source;
	}
	
	public void setCache(String cache) {
		// Only the exact text "true" turns caching on; "TRUE" or null leave it off.
		this.cache = "true".equals(cache);
	}

	public void setCacheSize(String cacheSize) {
		// Unparsable or null input falls back to 256.
		this.cacheSize = NumberUtils.toInt(cacheSize, 256);
	}

	@Override
	public String toString() {
		return "Pack ["
				+ (parent != null ? "parent=" + parent + ", " : "")
				+ (source != null ? "source=" + source + ", " : "")
				+ (dest != null ? "dest=" + dest + ", " : "")
				+ (type != null ? "type=" + type + ", " : "")
				+ (deli != null ? "deli=" + deli + ", " : "")
				+ (deliAsc != null ? "deli_asc=" + deliAsc + ", " : "")
				+ "cache="
				+ cache
				+ ", "
				+ (necessary != null ? "necessary=" + necessary + "" : "")
				+ "]";
	}

	private void fail(String msg) {
		Log.error(msg);
		throw new RuntimeException(msg);
	}

	@Override
	public Object createItem() {
		// The item keeps this pack so its loadAfter can read type, deli and necessary.
		return new PackItem(this);
	}

	public void loadAfter() {
		Log.info("[%s] calling pack.loadAfter!", this);
		if (cache) {
			if(dest != null) {
				Err.addError("[%s] [cache]和[dest]不允许同时配置", this);
			}
		}
	}

	public void setParent(Pack parent) {
		this.parent = parent;
	}
	

}
