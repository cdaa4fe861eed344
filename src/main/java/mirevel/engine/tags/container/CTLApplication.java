/*
 * Holds an application's transactions and functions while its configuration is loaded and then
 * wires shared interceptors into every transaction. The constructor makes this object's code
 * container and the object itself current in Context, and loadAfter pops both in reverse order.
 * Each added transaction may take the application's before/after step and log level, so those must
 * be set before transactions are added. loadAfter then builds handlers from the classes Context
 * holds under "tranHandler", injects every interceptor, and appends the whole list to each
 * transaction's pipeline; interceptors added after that call reach no transaction.
 */
package mirevel.engine.tags.container;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.List;
import java.util.Map;

import mirevel.Injector;
import mirevel.app.ITransContainer;
import mirevel.context.Context;
import mirevel.dsl.injector.DynObjectInjector;
import mirevel.engine.HasProperties;
import mirevel.engine.context.Err;
import mirevel.engine.context.IFileParser;
import mirevel.engine.context.IFunction;
import mirevel.engine.context.Log;
import mirevel.engine.handler.TranHandler;
import mirevel.engine.tags.action.BeforeAfter;
import mirevel.engine.tags.action.CodeTags;
import mirevel.engine.tags.action.Function;

/*
 CTL应用容器

 <application name="">
 <function></function>
 <transaction></transaction>
 </application>
*/
public class CTLApplication extends HasProperties implements ITransContainer,
        IFunctionProvider {
	
	private String name ;
	private String log_level = "ERROR";
	private Map<String, Function> functions = Maps.newHashMap();
	/**
	 * A linked map keyed by transaction code, so iteration follows the order in which transactions
	 * were added.
	 */
	private Map<String, CTLTransaction> transactions = Maps.newLinkedHashMap();
	private BeforeAfter before;
	private BeforeAfter after;
	private List<TranHandler> interceptors = Lists.newArrayList();
	private CodeTags.CodeContainer codeContainer = new CodeTags.CodeContainer();
	
	public CTLApplication() {
		// The container current before this one becomes its parent, and this one is pushed over it
		// until loadAfter pops it.
		codeContainer.setParent(Context.getInstance(CodeTags.CodeContainer.class));
		Context.pushInstance(CodeTags.CodeContainer.class, codeContainer);
		
		Context.pushInstance(IFunctionProvider.class, this);
	}

	public Map<String, CTLTransaction> getTransactions() {
		return transactions;
	}
	
	public void addTransaction(CTLTransaction transaction){
		// A step attaches only when its apply accepts this transaction's code.
		if (before != null && before.apply(transaction.getCode())) {
			transaction.setBefore(before);
		}

		if (after != null && after.apply(transaction.getCode())) {
			transaction.setAfter(after);
		}
		
		// A transaction with its own level keeps it; otherwise it takes the application level
		// ("ERROR" unless setLog_level was called earlier).
		if(transaction.getLog_level() == null){
			transaction.setLog_level(log_level);
		}
		
		// A second transaction with the same code replaces the first, and only a warning is
		// logged.
		CTLTransaction old = transactions.put(transaction.getCode(), transaction);
		if (old!=null) {
			Log.warn("交易[%s]重复定义!!!",old.getCode());
		}
	}
	
	@Override
	public void addFunction(Function func){
		functions.put(func.getName(), func);
	}
	
	public void setName(String name){
		this.name = name;
	}
	public void setLog_level(String log){
		this.log_level = log;
	}
	
	public void loadAfter(){
		Context.popInstance(IFunctionProvider.class);
		Context.popInstance(CodeTags.CodeContainer.class);
		
		// Unchecked cast of the value under "tranHandler"; loadHandlers treats null or an empty
		// list as no shared handlers.
		List<Class> handlerClasses = (List<Class>)Context.getInstance("tranHandler");
		loadHandlers(handlerClasses);
		
		if(interceptors.isEmpty())return ;
		
		// Interceptors from addInterceptor come before those built from classes, and each
		// transaction receives them in that order.
		for (CTLTransaction tran : transactions.values()) {
			for (TranHandler handler : interceptors) {
				tran.getPipeline().addLast(handler);
			}
		}
		
	}

	public Runnable getTrans(String code){
		return transactions.get(code);
	}

    @Override
    public IFunction getFunction(String name) {
        return functions.get(name);        
    }
    
    public void setBefore(BeforeAfter before){
    	this.before = before;
    }
    public void setAfter(BeforeAfter after){
    	this.after = after;
    }
    
    /**
     * An IFileParser gets its loadAfter first; anything that is not a TranHandler is logged and
     * recorded in Err, not added.
     */
    public void addInterceptor(Object interceptor){
    	if (interceptor instanceof IFileParser) {
			((IFileParser)interceptor).loadAfter();
		}
    	
    	if (interceptor instanceof TranHandler) {
			interceptors.add((TranHandler)interceptor);
		}
		else {
			Log.error("不能识别的交易拦截器%s", interceptor.getClass().getName());
			Err.addError("不能识别的交易拦截器%s", interceptor.getClass().getName());
		}
    }
    private void injectObjects(Iterable insts) {
		Injector injector = new DynObjectInjector(Context.getPrototype());
		for (Object inst : insts) {
			injector.inject(inst);
		}
	}
    /**
     * A class that fails to instantiate or cast is logged and skipped, and the rest are still
     * built; injection then covers the whole list, including earlier interceptors.
     */
    private void loadHandlers(List<Class> handlerClasses) {
		if (handlerClasses==null || handlerClasses.isEmpty()) {
			Log.info("没有配置公共的交易拦截器!");
			return;
		}
		for (Class clazz : handlerClasses) {
			Log.info("构造交易Handler : %s", clazz.getName());
			try {
				interceptors.add((TranHandler)clazz.newInstance());
			} catch (Exception e) {
				Log.error(e, "构造交易Handler对象失败%s",clazz.getName());
			}
		}
		
		injectObjects(interceptors);
	}

	public String getName() {
		return name;
	}

	public String getLog_level() {
		return log_level;
	}

	public Map<String, CTLTransaction> getTrans() {
		return transactions;
	}

	public BeforeAfter getBefore() {
		return before;
	}

	public BeforeAfter getAfter() {
		return after;
	}

	@Override
	public Runnable getTransaction(String code) {
		return transactions.get(code);
	}

	public CodeTags.Code getCode(String code) {
		return codeContainer.getCode(code);
	}
	
}
