/*
 * Preprocesses template XML before it is parsed. include elements are replaced by copies of the
 * children of the file they name, and quote elements by copies of the children of the same-named
 * macro. loadXML reads the main document and preprocess expands includes, then macros unless the
 * Context disables them. The result comes back as an XML string. Each included file and its
 * modification time are appended to lists the caller places in the Context, which TpelParser uses
 * to detect changes. A second, index-based route (indexElements, expandIncludes, expandMacroDefs)
 * does the same replacements over elements grouped by tag name.
 */
package mirevel.engine.parser;

import com.google.common.base.Throwables;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.dom4j.tree.DefaultElement;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

import mirevel.context.Context;
import mirevel.engine.context.Err;
import mirevel.engine.context.Log;
import mirevel.exception.TdParseException;
import mirevel.util.ResourceLocator;

/**
 * XML预处理：展开include文件和宏引用
 *
 */
public class TdPretreatment {
    private static final String quoteTag = "quote";
    private static final String macroTag = "macro";
    private static final String includeTag = "include";
    private static final String fileAttr = "file";

    /**
     * Resolves template paths to URLs and files; every loading method here depends on it being set
     * through setResLoc.
     */
    private ResourceLocator resourceLocator;


    /**
     * Builds a fresh tag-name index of the whole subtree, the root element included.
     */
    Map<String, List<Element>> indexElements(final Element doc) {
        return indexElementsInto(doc, Maps.<String, List<Element>>newHashMap());
    }

    /**
     * 将doc树中的所有include标签替换为相应的文件树
     *
     * @param root
     * @return
     */
    Element processIncludes(final Element root) {
        // findElements stops at each include it finds, so only the outermost includes are
        // collected here; includes inside an included file are reached by the recursive call on
        // that file.
        List<Element> includes = Lists.newArrayList();
        findElements(root, includeTag, includes);
        if (includes.isEmpty()) {
            return root;
        }
        List<Element> elements = root.elements();
        for (Element inc : includes) {
            String path = inc.attributeValue(fileAttr);
            File file = resourceLocator.getFile(path);
            //记录include文件及其修改时间,用于重新装载检查
            List<File> fileList = (List<File>) Context.getInstance(List.class, TpelParser.fileListKey);
            List<Long> timeList = (List<Long>) Context.getInstance(List.class, TpelParser.timeListKey);
            // These are the lists TpelParser puts under these keys for the duration of a parse;
            // nested includes are recorded too, because the recursive call below runs this code
            // for each included file.
            fileList.add(file);
            timeList.add(file.lastModified());
            // The included file's own includes are expanded first, then clones of its root's
            // children replace the include element inside its parent, so the included root element
            // itself is dropped.
            Element icRoot = processIncludes(loadIncludeFile(path));
            replaceNodes(inc.getParent().elements(), inc, icRoot.elements());
        }
        return root;
    }

    /**
     * Any read failure is logged and rethrown unchecked (checked exceptions wrapped), which aborts
     * the surrounding include expansion.
     */
    Element loadIncludeFile(final String path) {
        Element root = null;
        URL url = resourceLocator.getResource(path);
        try {
            SAXReader saxReader = new SAXReader();
            Document doc = saxReader.read(url);
            root = doc.getRootElement();
        } catch (Exception e) {
            Log.error(e, "装载include文件%s失败！", path);
            throw Throwables.propagate(e);
        }
        return root;
    }

    /**
     * 从根元素的直接子元素中抽取宏定义，并在文档中删除对应节点，返回宏定义表
     *
     * @param root XML根元素
     * @return 宏定义表，没有宏定义时返回null
     */
    Map<String, Element> extractMacros(final Element root) {
        // Only direct children of the root are examined, so a macro nested deeper stays in place;
        // with two definitions of one name both are removed and the later one wins in the table.
        Map<String, Element> table = Maps.newHashMap();
        List<Element> macros = root.elements(macroTag);
        for (Element e : macros) {
            String name = e.attributeValue("name");
            table.put(name, e);
            root.remove(e);
        }
        if (table.isEmpty()) {
            return null;
        }
        return table;
    }

    /**
     * 先展开宏定义之间的引用，再展开文档中的宏引用
     */
    Element expandMacros(final Element root) {
        Map<String, Element> table = extractMacros(root);
        if (table == null) {
            return root;
        }
        // Macros are first expanded against each other: expandQuotes repeats until a pass replaces
        // nothing. So a macro quoting one that quotes a third ends up fully expanded. Quotes with
        // unknown names report an error and do not count as progress, so they do not keep the loop
        // running.
        for (Element macro : table.values()) {
            while (expandQuotes(macro, table)) {
            }
        }
        // Each macro body is now free of quotes to known macros, so one pass over the document
        // suffices.
        expandQuotes(root, table);
        return root;
    }

    /**
     * 递归扫描XML树，遇到名为quote的节点，则对其扩展，将该节点替换为对应的宏
     *
     * @param root
     * @param table
     * @return
     */
    boolean expandQuotes(final Element root, final Map<String, Element> table) {
        List<Element> quotes = Lists.newArrayList();
        boolean expanded = false;
        findElements(root, quoteTag, quotes);

        for (Element quote : quotes) {
            String name = quote.attributeValue("name");
            Element macro = table.get(name);
            // An unknown name is recorded through Err instead of thrown, so the remaining quotes
            // are still handled; TpelParser later turns recorded errors into a failed parse.
            if (macro == null) {
                Err.addError("找不到宏[%s]定义!", name);
                continue;
            }
            expanded = true;
            // The list from getParent().elements() writes through to the parent element, so
            // replaceNodes edits the tree itself; returning true tells expandMacros another pass
            // is needed.
            replaceNodes(quote.getParent().elements(), quote, macro.elements());
        }

        return expanded;
    }

    /**
     * Depth-first search of e's descendants, excluding e; matches are appended in document order
     * and their own subtrees are not searched, so a match nested inside another match is skipped.
     */
    void findElements(final Element e, final String name, final List<Element> list) {
        Iterator<Element> iter = e.elementIterator();
        while (iter.hasNext()) {
            Element et = iter.next();

            if (et.getName().equals(name)) {
                list.add(et);
            } else {
                findElements(et, name, list);
            }
        }
    }

    /**
     * 按照标签名建立元素索引
     *
     * @param elem
     * @param table
     * @return
     */
    Map<String, List<Element>> indexElementsInto(final Element elem, final Map<String, List<Element>> table) {
        // elem is added under its tag name before its children are visited, so each list is in
        // document pre-order and starts with the root when names coincide.
        String name = elem.getName();
        if (table.containsKey(name)) {
            table.get(name).add(elem);
        } else {
            ArrayList<Element> elemList = new ArrayList<Element>();
            elemList.add(elem);
            table.put(name, elemList);
        }
        for (Iterator<Element> iter = elem.elementIterator(); iter.hasNext(); ) {
            indexElementsInto(iter.next(), table);
        }
        return table;
    }

    void expandIncludes(final Map<String, List<Element>> elemsTable) {
        // Each include is loaded and indexed, then expanded recursively for its own includes and
        // macros. Its root's children are then spliced in place of the include element.
        List<Element> includes = elemsTable.get(includeTag);
        if (includes == null || includes.size() == 0) {
            return;
        }
        for (Element elem : includes) {
            String path = elem.attributeValue(fileAttr);
            URL url = resourceLocator.getResource(path);
            Element root = null;
            try {
                SAXReader saxReader = new SAXReader();
                Document doc = saxReader.read(url);
                root = doc.getRootElement();
                Map<String, List<Element>> table = indexElements(root);
                expandIncludes(table); // recursively
                expandMacroDefs(table);
                //若子文件包括宏定义，将其与主文件中的宏定义合并
                if (elemsTable.containsKey(macroTag) && table.containsKey(macroTag)) {
                    elemsTable.get(macroTag).addAll(table.get(macroTag));
                }
            } catch (DocumentException e) {
                // A parse failure is rethrown unchecked with the include path as message.
                throw new RuntimeException(path, e);
            }
            if (root == null) {
                return;
            }
            List<Element> rootElements = root.elements();
            replaceNodes(elem.getParent().elements(), elem, rootElements);
        }
    }

    @SuppressWarnings("unchecked")
    protected void replaceNodes(final List dst, final Element elem, final List src) {
        // Does nothing when elem is not in dst. Example: dst [a, inc, b] becomes [a, b] after
        // removal, idx stays 1, and sources x and y are inserted at 1 and 2, giving [a, x, y, b];
        // had inc been last, the clones would be appended.
        int idx = dst.indexOf(elem);
        if (idx < 0) {
            return;
        }
        dst.remove(idx);
        if (idx >= dst.size()) {
            for (Object node : src) {
                // Each source must be a DefaultElement; cloning gives every insertion its own
                // copy, so one macro or include body can be spliced at several places without
                // moving the originals.
                dst.add(((DefaultElement) node).clone());
            }
        } else {
            for (Object e : src) {
                Object ce = ((DefaultElement) e).clone();
                dst.add(idx++, ce);
            }
        }
    }

    void expandMacroDefs(final Map<String, List<Element>> table) {
        List<Element> macroDefs = table.get(macroTag);
        if (macroDefs == null || macroDefs.size() == 0) {
            return;
        }
        // Maps each macro name to that macro's child list, then detaches the definition from the
        // document; with duplicate names the later definition wins.
        Map<String, List<Element>> elements = new HashMap<String, List<Element>>();
        for (int i = 0; i < macroDefs.size(); i++) {
            Element elem = macroDefs.get(i);
            elements.put(elem.attributeValue("name"), elem.elements());
            elem.detach();
        }
        List<Element> quotes = table.get(quoteTag);
        if (quotes == null || quotes.size() == 0) {
            return;
        }
        for (int i = 0; i < quotes.size(); i++) {
            Element elem = quotes.get(i);
            String name = elem.attributeValue("name");
            if (!elements.containsKey(name)) {
                // Unlike expandQuotes, an unknown macro name here fails at once.
                throw new RuntimeException("找不到macro定义:" + name);
            }
            List<Element> nodes = elements.get(name);
            replaceNodes(elem.getParent().elements(), elem, nodes);
        }
    }

    void preprocess(final Element root, final String path) {
        // Includes go first so that macros brought in by an include placed directly under the root
        // become root children, where extractMacros looks for them.
        this.processIncludes(root);
        // Macro expansion stays on unless the Context holds Boolean true under this key; a missing
        // entry counts as false.
        boolean disableMacro = false;
        String key = "TDS.DisableMacro";
        if (Context.getInstance(Boolean.class, key) != null) {
            disableMacro = Context.getInstance(Boolean.class, key);
        }
        if (!disableMacro) {
            Log.info("对文件[%s]开始进行宏替换", path);
            this.expandMacros(root);
            Log.info("对文件[%s]进行宏替换完成", path);
        } else {
            Log.info("对文件[%s]不进行宏替换", path);
        }
    }


    public String loadXML(final String path) {
        URL url = resourceLocator.getResource(path);
        Element root = null;
        try {
            SAXReader saxReader = new SAXReader();
            saxReader.setEntityResolver(entityResolver);
            Document doc = saxReader.read(url);
            root = doc.getRootElement();
        } catch (Exception e) {
            // Any read failure becomes a TdParseException carrying the resource URL and the
            // cause's message.
            throw new TdParseException("装载资源失败" + url.toString() + "\n" + e.getMessage(), e);
        }
        this.preprocess(root, path);
        // The whole preprocessed document is serialized, not only the root element.
        return root.getDocument().asXML();
    }

    //这里提供了dtd文件，不需要联网获取
    private static EntityResolver entityResolver = new EntityResolver() {

        @Override
        public InputSource resolveEntity(final String publicId, final String systemId) throws SAXException, IOException {
            // Maps a system ID by suffix to the DTD of the same name on the class path; for any
            // other ID it returns null, which under SAX leaves resolution to the parser.
            String file = null;
            if (systemId.endsWith("ITF.dtd")) {
                file = "ITF.dtd";
            } else if (systemId.endsWith("CTL.dtd")) {
                file = "CTL.dtd";
            } else if (systemId.endsWith("ATR.dtd")) {
                file = "ATR.dtd";
            }
            Log.info("publicId=%s, systemId=%s, dtdFile=%s", publicId, systemId, file);
            if (file == null) {
                return null;
            }
            return new InputSource(getClass().getClassLoader().getResourceAsStream(file));
        }

    };


    /**
     * Must be called before any loading method, since resourceLocator is otherwise null.
     */
    public void setResLoc(final ResourceLocator loc) {
        this.resourceLocator = loc;
    }
}
