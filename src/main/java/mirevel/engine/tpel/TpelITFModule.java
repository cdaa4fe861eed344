/*
 * Adds pack and unpack rules to whichever DigestParserBuilder is currently in Context and then
 * applies ITFParserConfig. It relies on callers setting the ITF builder before the ConfigITFParser
 * handlers run.
 */
package mirevel.engine.tpel;

import mirevel.context.Context;
import mirevel.engine.TpelModule;
import mirevel.engine.parser.ITFParserConfig;
import mirevel.engine.tags.ItemContainer;
import mirevel.parser.DigestParserBuilder;

public class TpelITFModule {
	
	/**
	 * 配置报文解析器
	 */
	@TpelModule.ConfigITFParser
	public void configITFParser(){
		DigestParserBuilder itfParseBuilder = Context.getInstance(DigestParserBuilder.class);
		// Each chain creates the named tag object, pushes an ItemContainer context, sets
		// properties, calls loadAfter, and passes the result to its parent through setPack or
		// setUnpack.
		itfParseBuilder.pattern("channel/transaction/pack")
		.objectCreate("mirevel.engine.tags.Pack")
		.contextStack(ItemContainer.class)
		.setProperties()
		.callMethod("loadAfter")
		.setNext("setPack")
		.pattern("channel/transaction/unpack")
		.objectCreate("mirevel.engine.tags.Unpack")
		.contextStack(ItemContainer.class)
		.setProperties()
		.callMethod("loadAfter")
		.setNext("setUnpack")
		;
		itfParseBuilder.config(new ITFParserConfig());
		
	}
}
