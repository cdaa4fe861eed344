/*
 * Sets up two digest parsers, one for interface message definitions and one for channel
 * declarations. It builds them with the app's class loader, registers them on the current app
 * under IParser keyed by tag class, and publishes a TpelParser on the prototype context. After
 * configuration it reads the channels element and turns each channel entry into a channel object
 * added to the container. An entry without a port gives an in-process channel, and an entry with a
 * port gives a remote channel on that port. Failures are logged and recorded per file, so the
 * remaining channels still load.
 */
package mirevel.engine.tpel;

import com.google.common.collect.Lists;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;

import org.dom4j.Element;

import mirevel.IParser;
import mirevel.annotations.AfterConfig;
import mirevel.annotations.Config;
import mirevel.app.IApp;
import mirevel.app.IChannel;
import mirevel.context.Context;
import mirevel.core.DynObject;
import mirevel.core.DynObjectConfig;
import mirevel.engine.AbstractApp;
import mirevel.engine.RemoteChannel;
import mirevel.engine.StandardChannel;
import mirevel.engine.TpelModule;
import mirevel.engine.context.Err;
import mirevel.engine.context.Log;
import mirevel.engine.parser.TpelParser;
import mirevel.engine.tags.container.ChannelDeclare;
import mirevel.engine.tags.container.ITFChannel;
import mirevel.exception.ErrorsException;
import mirevel.exception.TdParseException;
import mirevel.log.ILog;
import mirevel.parser.DigestParserBuilder;
import mirevel.util.ResourceLocator;

@SuppressWarnings("unchecked")
public class TpelAppModule{
	private DigestParserBuilder channelParser;
	private DigestParserBuilder itfParser = TpelModule.itfParseBuilder(); 
	public TpelAppModule() {
		this.channelParser = TpelModule.channelParserBuilder(); 
		//增加tranHandler
		ArrayList list = Lists.newArrayList();
		// An empty list is stored under the key "tranHandler" on the prototype context each time
		// this module is constructed.
		Context.getPrototype().putInstance("tranHandler", list);
	}
	@Config
	public void configTransContainer(Element config,
			ResourceLocator baseLocator, ILog log) throws ErrorsException {
		//配置报文解析器
		Context.setInstance(DigestParserBuilder.class, itfParser);
		// Handlers annotated with ConfigITFParser read the builder from Context, as TpelITFModule
		// does, so the ITF builder must be set right before this call.
		DynObjectConfig.CallAnnotatedMethod(TpelModule.ConfigITFParser.class);
		//配置交易通讯解析器
		Context.setInstance(DigestParserBuilder.class, channelParser);
		// The same Context slot now holds the channel builder, so the ITF handlers above must
		// already have run or they would add their rules to the wrong builder.
		DynObjectConfig.CallAnnotatedMethod(TpelModule.ConfigChannelParser.class);
		//准备加载器
		AbstractApp app = (AbstractApp) Context.getInstance(IApp.class);
		ClassLoader loader = app.getInstance(ClassLoader.class);
		// Building happens only after both sets of annotated handlers have added their patterns,
		// and it uses the class loader held by the app.
		app.putInstance(IParser.class, ChannelDeclare.class, channelParser
				.build(loader));
		app.putInstance(IParser.class, ITFChannel.class, itfParser
				.build(loader));
		TpelParser parser = new TpelParser(baseLocator, log);
		Context.getPrototype().setInstance(TpelParser.class, parser);
	}
	@AfterConfig
	public void configChannelContainer(TdChannelContainer container
			,Element config,TpelParser parser){
		AbstractApp app = (AbstractApp) Context.getInstance(IApp.class);
		Element channelRoot = config.element("channels");
		// Without a channels element no channel is loaded and no error is recorded.
		if(channelRoot==null){
			return;
		}
		Iterator<Element> it = channelRoot.elements("channel").iterator();
		Element e ;
		String name,channelfile;
		int port;
		String classpath;
		while (it.hasNext()) {
			e = it.next();
			name = e.attributeValue("name");
			channelfile = e.attributeValue("file");
			String strPort = e.attributeValue("port");
			classpath = e.attributeValue("classpath");
			try {
				IChannel channel;
				// With no port attribute the channel is standard; port="9001" gives a remote
				// channel on 9001, and port="abc" throws NumberFormatException, which is caught
				// below.
				if(strPort==null){
					channel = createStandardChannel(app,name,channelfile);
				}else{
					port = Integer.parseInt(strPort);
					channel = createRemoteChannel(app,name,channelfile, port, classpath);
				}
				container.addChannel(channel);
			} catch (TdParseException ex) {
				// All three failure kinds are logged and added to Err instead of being rethrown;
				// the failing channel is not added and the loop goes on with the next entry.
				Log.error(ex,"解析文件%s出错!",channelfile);
				Err.addError("解析文件%s出错!",channelfile);
			} catch (NumberFormatException ex){
				Log.error(ex,"解析文件%s出错!",channelfile);
				Err.addError("解析文件%s出错!",channelfile);
			} catch (IOException ex) {
				Log.error(ex,"解析文件%s出错!",channelfile);
				Err.addError("解析文件%s出错!",channelfile);
			}
		}
	}
	/**
	 * Takes the app as parent and runs config before returning, and an IOException from either
	 * step reaches the caller's catch.
	 */
	private IChannel createRemoteChannel(DynObject parent,String name,String channelfile,
			int port,String classpath) throws IOException{
		Log.info("子进程装载渠道定义文件："+channelfile);
		RemoteChannel ch = new RemoteChannel(parent,name,channelfile,port,classpath);
		ch.config();
		return ch;
	}
	/**
	 * Does the same as the remote variant but without a port or classpath.
	 */
	private IChannel createStandardChannel(DynObject parent,String name,String channelfile){
		Log.info("装载渠道定义文件："+channelfile);
		StandardChannel ch = new StandardChannel(parent,name,channelfile);
		ch.config();
		return ch;
	}
	
}
