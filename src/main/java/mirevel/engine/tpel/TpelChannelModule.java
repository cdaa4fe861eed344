/*
 * Performs the same parser setup as TpelAppModule, building the ITF and channel parsers and
 * publishing a TpelParser. It registers them on the prototype context rather than an app, needs no
 * config element, and loads no channels itself.
 */
package mirevel.engine.tpel;

import mirevel.IParser;
import mirevel.annotations.Config;
import mirevel.context.Context;
import mirevel.core.DynObject;
import mirevel.core.DynObjectConfig;
import mirevel.engine.TpelModule;
import mirevel.engine.parser.TpelParser;
import mirevel.engine.tags.container.ChannelDeclare;
import mirevel.engine.tags.container.ITFChannel;
import mirevel.exception.ErrorsException;
import mirevel.log.ILog;
import mirevel.parser.DigestParserBuilder;
import mirevel.util.ResourceLocator;

public class TpelChannelModule{
	private DigestParserBuilder channelParser;
	private DigestParserBuilder itfParser = TpelModule.itfParseBuilder(); 
	public TpelChannelModule() {
		this.channelParser = TpelModule.channelParserBuilder(); 
	}
	@Config
	public void configTransContainer(ResourceLocator baseLocator, ILog log) throws ErrorsException {
		//配置报文解析器
		Context.setInstance(DigestParserBuilder.class, itfParser);
		DynObjectConfig.CallAnnotatedMethod(TpelModule.ConfigITFParser.class);
		//配置交易通讯处理器
		Context.setInstance(DigestParserBuilder.class, channelParser);
		// This must follow the ITF handlers, because both sets of handlers read the single
		// DigestParserBuilder slot in Context.
		DynObjectConfig.CallAnnotatedMethod(TpelModule.ConfigChannelParser.class);
		//准备加载器
		DynObject prototype = Context.getPrototype();
		ClassLoader loader = prototype.getInstance(ClassLoader.class);
		// Both parsers are built with the prototype's class loader only after every annotated
		// handler has added its rules.
		prototype.putInstance(IParser.class, ChannelDeclare.class, channelParser
				.build(loader));
		prototype.putInstance(IParser.class, ITFChannel.class, itfParser
				.build(loader));
		TpelParser parser = new TpelParser(baseLocator, log);
		prototype.setInstance(TpelParser.class, parser);
	}
	
}
