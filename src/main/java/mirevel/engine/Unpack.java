/*
 * Finds a transaction by code across an ordered list of named interface channels and runs its
 * unpack step against a caller-supplied source. loadAfter turns the names collected by setITF into
 * channel suppliers, so it must run before call. call takes the code from the code supplier or
 * from Msg.getProcessId, and sorts the source into a byte array, a Reader or an XML element. It
 * then picks the first channel that knows the code, applies that transaction's log level and
 * timeout, and runs its unpack. The matching input is pushed onto its context stack for the run
 * and popped in a finally block.
 */
package mirevel.engine;

import com.google.common.base.Supplier;
import com.google.common.collect.Lists;

import java.io.ByteArrayInputStream;
import java.io.Reader;
import java.io.StringReader;
import java.nio.charset.Charset;
import java.util.List;
import java.util.concurrent.Callable;

import javax.inject.Named;

import org.dom4j.Element;

import mirevel.context.Context;
import mirevel.engine.context.BS;
import mirevel.engine.context.Err;
import mirevel.engine.context.IFileParser;
import mirevel.engine.context.Log;
import mirevel.engine.context.Msg;
import mirevel.engine.context.Xml;
import mirevel.engine.parser.TpelParser;
import mirevel.engine.tags.container.ITFChannel;
import mirevel.engine.tags.container.ITFTransaction;
import mirevel.exception.TdParseException;
import mirevel.exception.TdTextException;

@Named("unpack")
public class Unpack implements Callable<Integer>, IFileParser
{
    /**
     * Built only by loadAfter, with one slot per registered name in setITF order.
     */
    private Supplier<ITFChannel>[] channels;

    @Override
    public Integer call() throws Exception
    {
        String txnCode = null;
        // With no code supplier, the current message's process id is used as the transaction code.
        if (code == null)
        {
            txnCode = Msg.getProcessId();
        }
        else
        {
            txnCode = code.get();
        }
        Object objSource = null;
        byte[] binRsBody = null;
        Reader reader = null;
        Element xmlSource = null;
        // A null source leaves every input null, so the unpack runs through the final branch with
        // nothing pushed.
        if (source != null)
        {
            objSource = source.get();
            if (objSource instanceof String)
            {
                // The default dataType "bin" turns a String into bytes, and "asc" wraps it in a
                // Reader; any other value leaves all inputs null.
                if ("asc".equalsIgnoreCase(dataType))
                {
                    reader = new StringReader((String) objSource);
                }
                else if ("bin".equalsIgnoreCase(dataType))
                {
                    if (charset == null)
                    {
                        // With no charset configured, the platform default encoding turns the
                        // String into bytes.
                        binRsBody = ((String) objSource).getBytes();
                    }
                    else
                    {
                        binRsBody = ((String) objSource).getBytes(charset.toString());
                    }
                }
            }
            else if (objSource instanceof byte[])
            {
                binRsBody = (byte[]) objSource;
            }
            else if (objSource instanceof Element)
            {
                xmlSource = (Element) objSource;
            }
            else
            {
                Log.error("不支持的source类型", objSource.getClass());
                // An unsupported source type fails here, before any channel is asked for the
                // transaction.
                throw new RuntimeException("unpack 不支持的source类型" + objSource.getClass());
            }
        }
        ITFTransaction tran = null;
        // Channels are tried in setITF order and the first non-null transaction wins; when no
        // channel knows the code, the unpack fails.
        for (Supplier<ITFChannel> channel : channels)
        {
            tran = channel.get().getTransaction(txnCode);
            if (tran != null)
            {
                break;
            }
        }
        if (tran == null)
        {
            Log.error("没有找到交易码["+ txnCode +"]");
            throw new TdTextException("[%s]Unpack未找到交易码%s", Msg.getMessageId(), txnCode);
        }
        // Log level and timeout are applied even when the transaction has no unpack step.
        tran.setMsgLogLevel();
        tran.setMsgTimeOut();
        Runnable unpack = tran.getUnpack();
        // A transaction without an unpack step returns 0 without reading the source.
        if (unpack != null)
        {
            if (binRsBody != null)
            {
                // The pop sits in finally so the BS input stack stays balanced even when the
                // unpack throws.
                BS.pushInput(new ByteArrayInputStream(binRsBody));
                try
                {
                    runUnpack(unpack);
                }
                finally
                {
                    BS.popInput();
                }
            }
            else if (reader != null)
            {
                // This branch calls unpack.run directly rather than runUnpack, so no Charset is
                // pushed for character input; the reader is closed after it is popped.
                Context.pushInstance(Reader.class, reader);
                try
                {
                    unpack.run();
                }
                finally
                {
                    Context.popInstance(Reader.class);
                    reader.close();
                }
            }
            else if (xmlSource != null)
            {
                // The element is pushed inside an Xml.begin/Xml.end pair, and end runs in finally
                // even if the unpack throws.
                Xml.begin();
                Xml.push(xmlSource);
                try
                {
                    runUnpack(unpack);
                }
                finally
                {
                    Xml.end();
                }
            }
            else
            {
                runUnpack(unpack);
            }
        }
        // Failures reach the caller only as exceptions; a normal run always yields 0.
        return 0;
    }
    
    /**
     * Makes the configured charset visible as the Context's Charset instance for the duration of
     * the run, and pops it only when it was pushed so the stack stays balanced.
     */
    public void runUnpack(Runnable unpack)
    {
        if (charset != null)
        {
            Context.pushInstance(Charset.class, charset);
        }
        try
        {
            unpack.run();
        }
        finally
        {
            if (charset != null)
            {
                Context.popInstance(Charset.class);
            }
        }
    }

    /**
     * Order of setITF calls is the order in which channels are searched.
     */
    private List<String> itfNames = Lists.newArrayList();
    private Supplier<String> code;
    private String dataType = "bin";
    /**
     * Raw supplier; call accepts a String, byte[] or dom4j Element from it and rejects anything
     * else.
     */
    private Supplier source;
    private Charset charset;
    
    public void setCode(Supplier<String> code)
    {
        this.code = code;
    }
    
    public void setITF(String name)
    {
        itfNames.add(name);
    }

    public String getDataType()
    {
        return dataType;
    }

    public void setDataType(String dataType)
    {
        this.dataType = dataType;
    }
    
    @Override
    public void loadAfter()
    {
        TpelParser parser = Context.getInstance(TpelParser.class);
        // The array is sized from itfNames at this moment, so names added by setITF afterwards are
        // not searched.
        channels = new Supplier[itfNames.size()];
        int i = 0;
        for (String name : itfNames)
        {
            try
            {
                channels[i++] = parser.getSupplier(ITFChannel.class, name);
            }
            catch (TdParseException e)
            {
                // A name that cannot be resolved is recorded as a configuration error, and the
                // remaining names are still processed.
                Err.addError(e.getMessage());
            }
        }
    }

    public void setSource(Supplier source)
    {
        this.source = source;
    }
    
    public void setCharset(String charsetName)
    {
        // Charset.forName throws for an unknown or unsupported name, so a bad charset fails at
        // configuration time.
        this.charset = Charset.forName(charsetName);
    }
}
