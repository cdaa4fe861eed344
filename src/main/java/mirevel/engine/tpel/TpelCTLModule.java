/*
 * Builds the CTL digest parser, lets annotated handlers add rules to it, and registers the built
 * parser on the prototype context under IParser for CTLApplication. After configuration, each file
 * listed under transactions becomes a supplier in the transaction container. While those suppliers
 * are created, the macro flag is temporarily swapped.
 */
package mirevel.engine.tpel;

import org.dom4j.Element;

import mirevel.IParser;
import mirevel.annotations.AfterConfig;
import mirevel.annotations.Config;
import mirevel.app.ITransContainer;
import mirevel.context.Context;
import mirevel.core.DynObject;
import mirevel.core.DynObjectConfig;
import mirevel.core.Stage;
import mirevel.engine.TpelModule;
import mirevel.engine.context.Log;
import mirevel.engine.parser.TpelParser;
import mirevel.engine.tags.container.CTLApplication;
import mirevel.exception.ErrorsException;
import mirevel.log.ILog;
import mirevel.parser.DigestParserBuilder;
import mirevel.util.ResourceLocator;

public class TpelCTLModule{
	private final DigestParserBuilder ctlParser;
	public TpelCTLModule() {
		this.ctlParser = TpelModule.ctlParserBuilder();
	}
	@Config
	public void configCTLParser() throws ErrorsException{
		//配置报文解析器
		Context.setInstance(DigestParserBuilder.class, ctlParser);
		// Handlers annotated with ConfigCTLParser fetch the builder from Context, so it has to be
		// set first.
		DynObjectConfig.CallAnnotatedMethod(TpelModule.ConfigCTLParser.class);
		//准备加载器
		DynObject prototype = Context.getPrototype();
		ClassLoader loader = prototype.getInstance(ClassLoader.class);
		prototype.putInstance(IParser.class, CTLApplication.class, ctlParser
				.build(loader));
	}
	@AfterConfig
	public void loadCTL(Element config,ResourceLocator baseLocator,ILog log,Stage stage){
		//获取交易仓库
		TdTransContainer transContainer = (TdTransContainer) Context.getInstance(ITransContainer.class);
		//加载交易
		Element transactionsRoot = config.element("transactions");
		// If there is no transactions element, nothing is loaded and the macro flag is left
		// untouched.
		if(transactionsRoot!=null){
			//下面需要暂时去掉宏解析,防止解析错误
			TpelParser parser = new TpelParser(baseLocator,log);
			String key = "TDS.DisableMacro";
			Boolean prevDisableMacro = Context.getInstance(Boolean.class, key);
			// While suppliers are created, TDS.DisableMacro takes the value of
			// TDS.CTL.DisableMacro, and the previous value is saved so it can be put back after
			// the loop.
			Context.putInstance(Boolean.class,key, 
					Context.getInstance(Boolean.class, "TDS.CTL.DisableMacro"));
			for(Element fileEl : transactionsRoot.elements("file")){
				// The trimmed element text serves both as the file to load and as the supplier
				// key.
				String f = fileEl.getTextTrim();
				Log.info("装载交易定义文件："+f);
				transContainer.addSupplier(f, parser.createSupplier(CTLApplication.class, f, stage));
			}
			//下面需要恢复
			Context.putInstance(Boolean.class,key, prevDisableMacro);
		}
	}
	
}
