/*
 * Before configuration, builds an attribute map from the root's attributes/attr elements (name
 * attribute to trimmed text). It links that map to the context's current map as its parent and
 * installs it on the prototype. Without an attributes element the map is empty, so lookups go
 * through to the parent.
 */
package mirevel.engine.module;

import java.util.List;

import net.mirevel.tds.AttrMap;

import org.dom4j.Element;

import mirevel.annotations.BeforeConfig;
import mirevel.context.Context;

public class TdNewAttrModule
{
    @BeforeConfig
    @SuppressWarnings("unchecked")
    public void loadAttributes(Element root)
    {
        AttrMap map = new AttrMap();

        Element attrs = root.element("attributes");
        if (attrs != null)
        {
            List<Element> elms = attrs.elements("attr");
            for (Element elm : elms)
            {
                map.put(elm.attributeValue("name"), elm.getTextTrim());
            }
        }
        // 使用属性表的继承特性，使当前表的查找直接透传到父表
        map.setParent(Context.getInstance(AttrMap.class));
        // 将属性表放入当前Context
        Context.getPrototype().setInstance(AttrMap.class, map);
    }
}
