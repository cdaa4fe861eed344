/*
 * Appends one fixed-width row per transaction to a daily trace file when a transaction ends or an
 * exception reaches this handler. setFmtFile reads a format XML whose format/item elements become
 * FormatItem columns, each giving a value source, a header text, a width and a pad character.
 * setTrcFile installs a supplier that recomputes the file path on every write from the current
 * date and application name. writeTrace adds a header and a dashed rule only when the file does
 * not exist yet, then appends the row in the default charset. Both setters must be called before
 * the first event, since writeTrace relies on the supplier and the item list.
 */
package mirevel.engine.handler;

import com.google.common.base.Supplier;
import com.google.common.io.Files;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.SystemUtils;
import org.apache.commons.lang.math.NumberUtils;
import org.apache.commons.lang.time.FastDateFormat;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;

import mirevel.context.Context;
import mirevel.core.impl.ServerImpl;
import mirevel.engine.context.Etf;
import mirevel.engine.context.Log;
import mirevel.engine.context.Msg;
import mirevel.engine.context.MsgContext;
import mirevel.util.ResourceLocator;

public class TdTxntrcInterceptor extends TranHandler
{
    // 格式文件绝对路径
    private String formatFile;
    // 格式信息
    private List<FormatItem> items = new ArrayList<FormatItem>();
    // 交易序列文件
    private Supplier<File> traceFileSupplier;
    // 目录命名
    private final static FastDateFormat dirFormat = FastDateFormat.getInstance("yyyyMM" + File.separator + "dd");

    @Override
    protected void handleException(Exception ex)
    {
        // An exception produces the same trace row as a normal transaction end.
        writeTrace();
    }

    @Override
    protected void handleTranEnd()
    {
        writeTrace();
    }

    public void writeTrace()
    {
        // The path is resolved anew on each write, so rows move to a new day directory once the
        // date changes.
        File traceFile = traceFileSupplier.get();
        StringBuilder sb = new StringBuilder(80);
        if (!traceFile.exists())
        {
            // 只有文件不存在时才需要写头
            for (FormatItem item : items)
            {
                sb.append(item.padDesc());
            }
            sb.append(SystemUtils.LINE_SEPARATOR);
            // The rule is as long as the header's byte count, separator included, minus one: ASCII
            // headers of widths 10 and 6 plus a one-byte separator give 17 bytes and 16 dashes.
            sb.append(StringUtils.leftPad("", sb.toString().getBytes().length - 1, '-')).append(
                    SystemUtils.LINE_SEPARATOR);
        }

        for (FormatItem item : items)
        {
            sb.append(item.resolveValue());
        }
        sb.append(SystemUtils.LINE_SEPARATOR);
        try
        {
            // An IOException is passed to Log.ignore, so a failed trace write never interrupts the
            // handler chain.
            Files.append(sb, traceFile, Charset.defaultCharset());
        }
        catch (IOException e)
        {
            Log.ignore(e);
        }
    }

    public void setFmtFile(String formatFile)
    {
        // The name is resolved through the context's ResourceLocator, and the format is loaded at
        // once; each call appends columns to the existing list instead of replacing it.
        this.formatFile = Context.getInstance(ResourceLocator.class).getFile(formatFile)
                .getAbsolutePath();
        loadFormat(this.formatFile);
    }

    public void setTrcFile(final String trcFile)
    {
        // The supplier holds no cached file; every get builds trc/<app>/<month>/<day>/<trcFile>
        // for the current date.
        traceFileSupplier = new Supplier<File>()
        {
            public File resolveFile()
            {
                Date date = new Date();
                String dirName = dirFormat.format(date);
                String traceFileName = "trc" + File.separator + Msg.getAppName() + File.separator + dirName
                        + File.separator + trcFile;
                // Resolves against the server's ResourceLocator instead of the current context's.
                ResourceLocator parent = Context.getInstance(ServerImpl.class).getInstance(ResourceLocator.class);
                String traceFileAbsPath = parent.getFile(traceFileName).getAbsolutePath();
                return new File(traceFileAbsPath);
            }

            @Override
            public File get()
            {
                return resolveFile();
            }
        };
    }

    @SuppressWarnings("unchecked")
    private void loadFormat(String path)
    {
        SAXReader reader = new SAXReader();
        Document doc = null;
        try
        {
            doc = reader.read(path);
        }
        catch (DocumentException e)
        {
            // A missing or malformed format file makes setFmtFile fail with an unchecked
            // exception.
            throw new RuntimeException(e);
        }

        Element root = doc.getRootElement();
        Element formatElm = root.element("format");
        List<Element> itemElms = formatElm.elements("item");
        for (Element itemElm : itemElms)
        {
            FormatItem item = new FormatItem();
            item.name = itemElm.attributeValue("name");
            if (item.name == null)
            {
                // Items without a name attribute are skipped and produce no column.
                continue;
            }
            if (item.name.startsWith("#ETF."))
            {
                // 如果是etf格式，去除前缀
                item.name = item.name.substring(5);
            }
            item.desc = itemElm.attributeValue("desc");
            if (item.desc == null)
            {
                item.desc = item.name;
            }
            // A missing or non-numeric length becomes 0 through toInt, and a negative one is
            // clamped to 0.
            item.length = NumberUtils.toInt(itemElm.attributeValue("length"));
            if (item.length < 0)
            {
                item.length = 0;
            }
            // deli_asc is taken as a character code for the pad character; when it is missing,
            // toInt gives 0 and padding uses the NUL character.
            item.deli = String.valueOf((char) NumberUtils.toInt(itemElm.attributeValue("deli_asc")));
            items.add(item);
        }
    }

    /**
     * One output column: its source name, header text, pad character and width measured in bytes.
     */
    private class FormatItem implements Runnable
    {
        private String name;
        private String desc;
        private String deli;
        private String deliAsc;
        private int length;

        /**
         * Plain names are read from Etf; "#MSG" names drop five characters, the prefix plus one
         * separator, to pick a built-in value. Other '#' names and unknown MSG keys give an empty
         * string.
         */
        public String resolveValue()
        {
            // #MSG：内置Msg模块取值，其余从Etf取值
            // 值
            String value = null;
            if (name.indexOf("#") == -1)
            {
                value = Etf.getChildValue(name);
            }
            else if (name.startsWith("#MSG"))
            {
                String fn = name.substring(5);
                if ("SID".equalsIgnoreCase(fn))
                {
                    value = Msg.getMessageId();
                } // 服务开始时间
                else if ("STM".equalsIgnoreCase(fn))
                {
                    value = timeFormat.format(new Date(Context.getInstance(MsgContext.class).getStartTime()));
                } // 服务结束时间
                else if ("ETM".equalsIgnoreCase(fn))
                {
                    value = timeFormat.format(new Date());
                } // 响应时间
                else if ("RTM".equalsIgnoreCase(fn))
                {
                    // Elapsed milliseconds divided by a thousand, so 1500 ms prints as "1.5".
                    value = String.valueOf((System.currentTimeMillis() - Context.getInstance(MsgContext.class)
                            .getStartTime()) / 1.0e3d);
                } // 响应时间(毫秒)
                else if ("RTMMS".equalsIgnoreCase(fn))
                {
                    value = String.valueOf(System.currentTimeMillis()
                            - Context.getInstance(MsgContext.class).getStartTime());
                } // 交易代码
                else if ("TXNCOD".equalsIgnoreCase(fn))
                {
                    value = Msg.getProcessId();
                } // 系统名称
                else if ("APPNAM".equalsIgnoreCase(fn))
                {
                    value = Msg.getAppName();
                }
            }
            if (value == null)
            {
                value = "";
            }
            else
            {
                value = value.trim();
            }
            // Width counts bytes while rightPad counts characters, so the target shrinks by the
            // extra bytes: width 10 with 2 characters taking 6 bytes gives len 6, and 6 characters
            // make 10 bytes. Longer values are not cut.
            byte[] binParts = value.getBytes();
            int len = length;
            if (value.length() != binParts.length)
            {
                len = length - binParts.length + value.length();
            }
            return StringUtils.rightPad(value, len, deli);
        }

        public String getDesc()
        {
            return desc;
        }

        /**
         * Pads the header text by the same byte-width rule that resolveValue uses for values, so
         * headers line up with data columns.
         */
        public String padDesc()
        {
            byte[] binParts = getDesc().getBytes();
            int len = this.length;
            if (getDesc().length() != binParts.length)
            {
                len = this.length - binParts.length + getDesc().length();
            }
            return StringUtils.rightPad(getDesc(), len, deli);
        }

        @Override
        public void run()
        {
        }

        @Override
        public String toString()
        {
            StringBuilder builder = new StringBuilder();
            builder.append("Item [");
            if (name != null)
            {
                builder.append("name=");
                builder.append(name);
                builder.append(", ");
            }
            if (desc != null)
            {
                builder.append("desc=");
                builder.append(desc);
                builder.append(", ");
            }
            if (deli != null)
            {
                builder.append("deli=");
                builder.append(deli);
                builder.append(", ");
            }
            if (deliAsc != null)
            {
                builder.append("deli_asc=");
                builder.append(deliAsc);
                builder.append(", ");
            }
            builder.append("length=");
            builder.append(length);
            builder.append("]");
            return builder.toString();
        }
    }

    /**
     * Used for the start and end time columns; FastDateFormat instances can be shared between
     * threads.
     */
    private final static FastDateFormat timeFormat = FastDateFormat.getInstance("HH:mm:ss,SSS");
}
