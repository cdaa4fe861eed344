/*
 * Registers the parse rules for the control-flow and action tags. Each rule pattern matches an
 * element at any depth and names the class instantiated for it. It also says whether the element's
 * XML attributes are copied onto that object and how the new object is tied to the object that
 * encloses it. Most tags are handed to the enclosing object through addChild. The rest use a
 * dedicated method such as addCase, addPara, addError or addAttr, or link themselves through
 * setParent.
 */
package mirevel.engine.parser;

import org.apache.commons.digester.Rule;

import mirevel.engine.tags.action.Attr;
import mirevel.engine.tags.action.Call;
import mirevel.engine.tags.action.CodeTags;
import mirevel.parser.DigestParserBuilder;
import mirevel.parser.ParserConfig;

public class CTLParserConfig implements ParserConfig {

    @Override
    public void config(final DigestParserBuilder builder) {
        builder.pattern("*/if").objectCreate("mirevel.engine.tags.control.If").setProperties().setNext("addChild");
        // Unlike the tags linked with setNext, elseif and else are not added to their enclosing
        // object; they receive it through their own setParent method, and else copies no
        // attributes.
        builder.pattern("*/elseif").objectCreate("mirevel.engine.tags.control.ElseIf").setProperties().setTop("setParent");
        builder.pattern("*/else").objectCreate("mirevel.engine.tags.control.Else").setTop("setParent");
        builder.pattern("*/switch").objectCreate("mirevel.engine.tags.control.Switch").setProperties().setNext("addChild");
        // case and default match only as direct children of switch, and reach the Switch through
        // addCase and setDefault rather than addChild.
        builder.pattern("*/switch/case").objectCreate("mirevel.engine.tags.control.Case").setProperties().setNext("addCase");
        builder.pattern("*/switch/default").objectCreate("mirevel.engine.tags.control.Default").setProperties().setNext("setDefault");
        builder.pattern("*/while").objectCreate("mirevel.engine.tags.control.While").setProperties().setNext("addChild");
        builder.pattern("*/foreach").objectCreate("mirevel.engine.tags.control.Foreach").setProperties().setNext("addChild");
        builder.pattern("*/loop").objectCreate("mirevel.engine.tags.control.Loop").setProperties().setNext("addChild");
        builder.pattern("*/break").objectCreate("mirevel.engine.tags.control.Break").setNext("addChild");
        builder.pattern("*/continue").objectCreate("mirevel.engine.tags.control.Continue").setNext("addChild");
        builder.pattern("*/return").objectCreate("mirevel.engine.tags.control.Return").setNext("addChild");
        // do, function, call and delete also run loadAfter on the new object; function and code
        // have no link rule, so nothing here attaches them to an enclosing object.
        builder.pattern("*/do").objectCreate("mirevel.engine.tags.action.Do").setProperties().callMethod("loadAfter").setNext("addChild");
        builder.pattern("*/para").objectCreate("mirevel.engine.tags.action.Para").setProperties().setNext("addPara");
        builder.pattern("*/function").objectCreate("mirevel.engine.tags.action.Function").setProperties().callMethod("loadAfter");
        builder.pattern("*/process").objectCreate("mirevel.engine.tags.action.Process").setProperties().setNext("setProcess");
        builder.pattern("*/call").objectCreate(Call.class).setProperties().callMethod("loadAfter").setNext("addChild");
        builder.pattern("*/set").objectCreate("mirevel.engine.tags.action.Set").setProperties().setNext("addChild");
        builder.pattern("*/delete").objectCreate("mirevel.engine.tags.action.Delete").setProperties().callMethod("loadAfter").setNext("addChild");
        builder.pattern("*/error").objectCreate("mirevel.engine.tags.control.Error").setProperties().setNext("addError");
        builder.pattern("*/block").objectCreate("mirevel.engine.tags.action.Block").setProperties().setNext("addChild");
        // An attr element carries its value as body text: the extra rule passes that text to
        // setAttr on the Attr at the top of the digester stack, then lets the base Rule handle the
        // body, before addAttr hands the object to its parent.
        builder.pattern("*/attr").objectCreate(Attr.class).setProperties().addRule(new Rule() {
                    @Override
                    public void body(String namespace, String name, String text) throws Exception {
                        ((Attr) digester.peek()).setAttr(text);
                        super.body(namespace, name, text);
                    }
                }).setNext("addAttr");
        builder.pattern("*/code").objectCreate(CodeTags.Code.class).setProperties();
    }

}
