/*
 * Declares the app the server starts as the base app plus the module classes listed in modules;
 * the server, name and resource locator go to the base class.
 */
package mirevel.engine.tpel;

import mirevel.core.DynObject;
import mirevel.engine.AbstractApp;
import mirevel.engine.TpelModule;
import mirevel.engine.module.MsgLoggerFactoryModule;
import mirevel.engine.module.TdNewAttrModule;
import mirevel.util.ResourceLocator;

/**
 * The app the server starts: attributes, CTL transactions, ITF files and channels.
 */
public class TpelApp extends AbstractApp {

	public TpelApp(DynObject server, String name, ResourceLocator locator) {
		super(server, name, locator);
	}

	@Override
	protected Class<?>[] modules() {
		return new Class<?>[] { MsgLoggerFactoryModule.class, TdNewAttrModule.class, TpelModule.class,
				TpelAppModule.class, TpelCTLModule.class, TpelITFModule.class };
	}
}
