package mirevel.core.impl;

import java.lang.reflect.Method;

import javax.inject.Named;

import net.mirevel.tds.TDS;

import mirevel.atom.AtomFactory;
import mirevel.core.DynObject;
import mirevel.core.Stage;
import mirevel.engine.AbstractApp;
import mirevel.engine.AppEngine;
import mirevel.engine.CallService;
import mirevel.engine.Pack;
import mirevel.engine.Unpack;
import mirevel.engine.context.IAtomFunction;
import mirevel.util.ResourceLocator;

/**
 * The server: the prototype of its apps. It holds the server root, the stage, the apps and the
 * atom functions every app finds: pub.pack, pub.unpack and CallService's @Named methods.
 */
public class ServerImpl extends DynObject {

	public ServerImpl(ResourceLocator locator, Stage stage) {
		// Held as its own instance, so apps reading ServerImpl.class through their prototype find
		// it.
		setInstance(ServerImpl.class, this);
		setInstance(ResourceLocator.class, locator);
		setInstance(Stage.class, stage);
		setInstance(AppEngine.class, new AppEngine());
		// Apps read this loader through their prototype.
		setInstance(ClassLoader.class, ServerImpl.class.getClassLoader());
		putInstance(IAtomFunction.class, "pub.pack", AtomFactory.classToAtom(Pack.class, null));
		putInstance(IAtomFunction.class, "pub.unpack", AtomFactory.classToAtom(Unpack.class, null));
		// Only @Named methods become atoms, keyed "pub." plus the name: @Named("x") gives "pub.x".
		// methodToAtom invokes them with no receiver, so they must be static.
		for (Method m : CallService.class.getMethods()) {
			Named named = m.getAnnotation(Named.class);
			if (named != null) {
				putInstance(IAtomFunction.class, "pub." + named.value(), AtomFactory.methodToAtom(m));
			}
		}
	}

	/**
	 * Stops every app (and so its channels and remote children).
	 */
	public void stop() {
		for (AbstractApp app : getInstance(AppEngine.class).getApps()) {
			app.stop();
		}
		TDS.setRunningSts(false);
	}
}
