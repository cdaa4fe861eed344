/*
 * Defines the XML digest parsers for the engine's ITF, CTL, channel and package files and declares
 * plugin extension lists. Each builder maps element paths to object creation, property setting and
 * calls on the parent, and resolves any DTD reference to a fixed classpath file. It then applies
 * the shared CTL config and, for channel and package files, the ITF config. The annotated methods
 * run in the plugin life cycle: the package parser is registered on the prototype before
 * configuration, three list extensions are declared, and after configuration their contents are
 * stored on the prototype.
 */
package mirevel.engine;

import java.io.IOException;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.util.List;

import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

import mirevel.IParser;
import mirevel.annotations.BeforeConfig;
import mirevel.context.Context;
import mirevel.core.module.PluginLoader;
import mirevel.dsl.parser.SimpleTextNode;
import mirevel.engine.parser.CTLParserConfig;
import mirevel.engine.parser.ITFParserConfig;
import mirevel.engine.tags.action.Call;
import mirevel.engine.tags.action.CodeTags;
import mirevel.engine.tags.container.ObjectDeclare;
import mirevel.engine.tags.container.PackageDeclare;
import mirevel.exception.ErrorsException;
import mirevel.extention.ExtentionPoints;
import mirevel.extention.ExtentionPoints.AfterConfigExtentionPoint;
import mirevel.extention.ExtentionPoints.DefineExtentionPoint;
import mirevel.parser.DigestParserBuilder;
import mirevel.parser.ParserConfig;

public class TpelModule {

	/**
	 * Method markers kept at runtime; they have no members.
	 */
	@Target(ElementType.METHOD)
	@Retention(RetentionPolicy.RUNTIME)
	public @interface ConfigITFParser {
	}

	@Target(ElementType.METHOD)
	@Retention(RetentionPolicy.RUNTIME)
	public @interface ConfigCTLParser {
	}

	@Target(ElementType.METHOD)
	@Retention(RetentionPolicy.RUNTIME)
	public @interface ConfigChannelParser {
	}

	/**
	 * The channel root becomes an ITFChannel, and each channel/transaction becomes an
	 * ITFTransaction attached through addTransaction. Only CTLParserConfig is applied, not
	 * ITFParserConfig.
	 */
	public static final DigestParserBuilder itfParseBuilder() {
		DigestParserBuilder builder = new DigestParserBuilder();
		// Every external entity, whatever its public or system id, resolves to ITF.dtd, loaded
		// through the anonymous resolver class's class loader.
		builder.setEntityResolver(new EntityResolver() {

			@Override
			public InputSource resolveEntity(String publicId, String systemId)
					throws SAXException, IOException {
				return new InputSource(getClass().getClassLoader()
						.getResourceAsStream("ITF.dtd"));
			}
		});

		builder.pattern("channel")
				.objectCreate("mirevel.engine.tags.container.ITFChannel")
				.setProperties()
				.pattern("channel/transaction")
				.objectCreate("mirevel.engine.tags.container.ITFTransaction")
				.setProperties().setNext("addTransaction");

		builder.config(new CTLParserConfig());
		return builder;
	}

	public static DigestParserBuilder ctlParserBuilder() {
		DigestParserBuilder builder = new DigestParserBuilder();
		builder.setEntityResolver(new EntityResolver() {

			@Override
			public InputSource resolveEntity(String publicId, String systemId)
					throws SAXException, IOException {
				return new InputSource(getClass().getClassLoader()
						.getResourceAsStream("CTL.dtd"));
			}
		});

		// The application root becomes a CTLApplication, whose loadAfter is called, and
		// transactions and before/after blocks attach to it. An interceptor at any depth is
		// created from its class attribute, and each para child sets the property named by its
		// name attribute to its value.
		builder.pattern("application")
				.objectCreate("mirevel.engine.tags.container.CTLApplication")
				.setProperties().callMethod("loadAfter")
				.pattern("application/transaction")
				.objectCreate("mirevel.engine.tags.container.CTLTransaction")
				.setProperties().setNext("addTransaction")
				.pattern("application/before")
				.objectCreate("mirevel.engine.tags.action.BeforeAfter")
				.setProperties().setNext("setBefore")
				.pattern("application/after")
				.objectCreate("mirevel.engine.tags.action.BeforeAfter")
				.setProperties().setNext("setAfter")
				.pattern("*/interceptor").objectCreateFromAttr("class")
				.setNext("addInterceptor").pattern("*/interceptor/para")
				.setProperty("name", "value");

		builder.config(new CTLParserConfig());
		// Reads the flag from the current Context when this config is applied. Only when
		// TDS.CTL.CastMacro2Code is present and true are macro elements read as code tags and
		// quote elements as Call nodes, which are loaded and added to their parent.
		builder.config(new ParserConfig() {

			public void config(DigestParserBuilder builder) {
				// The null check comes first because unboxing a missing Boolean would throw.
				if (Context.getInstance(Boolean.class,
						"TDS.CTL.CastMacro2Code") != null
						&& Context.getInstance(Boolean.class,
								"TDS.CTL.CastMacro2Code")) {
					builder.pattern("*/macro")
							.objectCreate(CodeTags.Code.class).setProperties();

					builder.pattern("*/quote").objectCreate(Call.class)
							.setProperties().callMethod("loadAfter")
							.setNext("addChild");
				}
			}
		});
		return builder;
	}

	public static final DigestParserBuilder channelParserBuilder() {
		DigestParserBuilder builder = new DigestParserBuilder();
		builder.setEntityResolver(new EntityResolver() {

			@Override
			public InputSource resolveEntity(String publicId, String systemId)
					throws SAXException, IOException {
				return new InputSource(getClass().getClassLoader()
						.getResourceAsStream("ATR.dtd"));
			}
		});
		builder.pattern("channel")
				.objectCreateAndSet("mirevel.engine.tags.container.ChannelDeclare")
				.pattern("channel/listener")
				.objectCreateAndSet(
						"mirevel.engine.tags.container.ListenerConnectorDeclare")
				.withParam("class", String.class).callMethod("setClassName")
				.setNext("addListenerDeclare").pattern("channel/listener/para")
				.withParam("name", String.class).withParam("value", String.class).callMethod("addPara")
				.pattern("channel/connector")
				.objectCreateAndSet(
						"mirevel.engine.tags.container.ListenerConnectorDeclare")
				.withParam("class", String.class).callMethod("setClassName")
				.setNext("addConnectorDeclare")
				.pattern("channel/connector/para").withParam("name", String.class)
				.withParam("value", String.class).callMethod("addPara").pattern("*/interceptor")
				.objectCreate(ObjectDeclare.class)
				.withParam("class", String.class).callMethod("setClassName")
				.setNext("addInterceptor")
				.pattern("*/interceptor/para").withParam("name", String.class)
				.withParam("value", String.class).callMethod("addPara")
				.pattern("channel/listener/unpack")
				.objectCreateAndSet("mirevel.engine.tags.Unpack")
				.callMethod("loadAfter")
				.setNext("setUnpack")
				.pattern("channel/listener/pack")
				.objectCreateAndSet("mirevel.engine.tags.Pack")
				.callMethod("loadAfter")
				.setNext("setPack")
				.pattern("channel/connector/unpack")
				.objectCreateAndSet("mirevel.engine.tags.Unpack")
				.callMethod("loadAfter")
				.setNext("setUnpack")
				.pattern("channel/connector/pack")
				.objectCreateAndSet("mirevel.engine.tags.Pack")
				.callMethod("loadAfter")
				.setNext("setPack")
				.pattern("*/callconnector")
				.objectCreateAndSet(
						"mirevel.engine.tags.container.CallConnector")
				.setRoot("addCallConnector").setNext("addChild");

		builder.config(new CTLParserConfig());
		builder.config(new ITFParserConfig());
		return builder;
	}

	/**
	 * Built once when the class loads. importlib lib names go to addLib; importfunction packages
	 * and paralist paras both go to addPackage with their name and value.
	 */
	public static final IParser packageParser = new DigestParserBuilder()
			.pattern("package")
			.objectCreateAndSet("mirevel.engine.tags.container.PackageDeclare")
			.pattern("*/importlib")
			.objectCreateAndSet(
					"mirevel.engine.tags.container.ImportLib")
			.setNext("addImportLib")
			.pattern("*/importlib/lib")
			.withParam("name", String.class)
			.callMethod("addLib")
			.pattern("*/importfunction/package")
			.withParam("name", String.class).withParam("value", String.class)
			.callMethod("addPackage")
			.pattern("*/paralist/para").withParam("name", String.class)
			.withParam("value", String.class).callMethod("addPackage")
			.config(new CTLParserConfig())
			.config(new ITFParserConfig())
			.build();

	/**
	 * Runs before configuration, so package files can be parsed once configuration starts.
	 */
	@BeforeConfig
	public void configExtentions() {
		Context.getPrototype().putInstance(IParser.class,
				PackageDeclare.class, packageParser);
	}

	@DefineExtentionPoint
	public void defineExtentions(PluginLoader pluginLoader) {
		// Each of the three extension points is a list of SimpleTextNode entries.
		pluginLoader.defineListExtention("listener", SimpleTextNode.class);
		pluginLoader.defineListExtention("connector", SimpleTextNode.class);
		pluginLoader.defineListExtention("interceptor", SimpleTextNode.class);
	}

	@AfterConfigExtentionPoint
	public void loadExtentions(ExtentionPoints extentionPoints) throws ErrorsException {
		// The lists are stored raw on the prototype under plural names, and consumers look them up
		// by those names.
		List listeners = extentionPoints.getExtention("listener");
		Context.getPrototype().putInstance("listeners", listeners);
		List connectors = extentionPoints.getExtention("connector");
		Context.getPrototype().putInstance("connectors", connectors);
		List interceptors = extentionPoints.getExtention("interceptor");
		Context.getPrototype().putInstance("interceptors", interceptors);
	}
}
