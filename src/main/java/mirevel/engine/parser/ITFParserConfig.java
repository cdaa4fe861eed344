/*
 * Registers the rules for the unpack, pack and item tags; each object gets its attributes and a
 * loadAfter call, then goes to the enclosing object through addChild. unpack and pack are also
 * tied to a context stack for ItemContainer, and pack is linked to its enclosing container through
 * setParent.
 */
package mirevel.engine.parser;

import org.apache.commons.digester.AbstractObjectCreationFactory;
import org.apache.commons.digester.ObjectCreationFactory;
import org.xml.sax.Attributes;

import mirevel.engine.tags.ItemContainer;
import mirevel.parser.DigestParserBuilder;
import mirevel.parser.ParserConfig;

public class ITFParserConfig implements ParserConfig {

    @Override
    public void config(final DigestParserBuilder builder) {
        builder.pattern("*/unpack").objectCreate("mirevel.engine.tags.Unpack").contextStack(ItemContainer.class)
                .setProperties().callMethod("loadAfter").setNext("addChild")
                .pattern("*/pack").objectCreate("mirevel.engine.tags.Pack").contextStack(ItemContainer.class)
                .contextSetTop(ItemContainer.class, "setParent").setProperties().callMethod("loadAfter").setNext("addChild")
                .pattern("*/item").factoryCreate(createItemFactory()).setProperties().callMethod("loadAfter").setNext("addChild")
        ;
    }

    private static ObjectCreationFactory createItemFactory() {
        // Items are not built by reflection: the factory takes the innermost object on the
        // digester's named stack keyed by ItemContainer's class name and asks it to create the
        // item, so such a container must be on that stack when an item opens.
        return new AbstractObjectCreationFactory() {

            @Override
            public Object createObject(final Attributes attributes) throws Exception {
                return ((ItemContainer) digester.peek(ItemContainer.class.getName())).createItem();
            }

        };
    }

}
