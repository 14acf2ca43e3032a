package coreview.menu.dao;

import fenlevex.CoreApplication;
import fenlevex.data.XmlDataSet;
import fenlevex.log.Logger;
import fenlevex.util.StringUtil;

import coreview.menu.entity.MenuItem;
import coreview.menu.entity.WebSiteMenu;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * <pre>
 * DAO providing the site menu data from an XML file.
 * The sitemap file is named by the source info, taken under FENLEVEX_CONFIG_HOME when it is not
 * absolute:
 * &lt;site-menu name="..." domain="..."&gt;
 *   &lt;topmenu id="..." name="..."&gt;&lt;url&gt;/a.html&lt;/url&gt;&lt;content-dir&gt;/a/&lt;/content-dir&gt;
 *     &lt;child&gt;&lt;menu id="..." name="..."&gt;...&lt;/menu&gt;&lt;/child&gt;&lt;/topmenu&gt;
 * &lt;/site-menu&gt;
 * Urls, another-urls and content-dirs starting with "/" get the context path in front, so that
 * they match request URIs.
 * </pre>
 */
public class XmlMenuDao implements MenuDao {
    private final static String LOG_ID = "<t:XmlMenuDao> ";

    private String sourceInfo = "sitemap.xml";
    private String contextPath = "";
    /**
     * Set only after the site file has parsed, before the plugin sitemaps are read.
     */
    private XmlDataSet siteXmlDataSet;

    /**
     * Menus by url. Callers clear this same map before a new parse.
     */
    private final Map<String, MenuItem> menuMap = new LinkedHashMap<String, MenuItem>();
    private Map<String, MenuItem> menuMapForIndex = new HashMap<String, MenuItem>();
    private List<MenuItem> contentDirList = new ArrayList<MenuItem>();
    private List<MenuItem> publishMenuList = new ArrayList<MenuItem>();

    public void setSourceInfo(String sourceInfo) {
        this.sourceInfo = sourceInfo;
    }

    public String getSourceInfo() {
        return sourceInfo;
    }

    /**
     * A null context path (no web container) counts as the root.
     */
    public void setContextPath(String contextPath) {
        // Keeps toLink from ever prefixing "null".
        this.contextPath = contextPath == null ? "" : contextPath;
    }

    private File getSourceFile(String dir, String filename) {
        File file = new File(filename);
        // An absolute filename ignores dir.
        return file.isAbsolute() ? file : new File(dir, filename);
    }

    public long getLastModified() {
        // 0 when the file does not exist.
        return getSourceFile(CoreApplication.getInstance().getAttributeText(
                CoreApplication.FENLEVEX_CONFIG_HOME), sourceInfo).lastModified();
    }

    public WebSiteMenu getWebSiteMenu() {
        return getWebSiteMenu(CoreApplication.getInstance().getAttributeText(
                CoreApplication.FENLEVEX_CONFIG_HOME), sourceInfo);
    }

    /**
     * Any failure is logged and returned as null, never thrown.
     */
    @SuppressWarnings("unchecked")
    public WebSiteMenu getWebSiteMenu(String dir, String filename) {
        Logger.info.println(LOG_ID + "load menu file:" + dir + " name:" + filename);
        try {
            XmlDataSet xds = new XmlDataSet(getSourceFile(dir, filename));
            // Cleared in place, not replaced. A WebSiteMenu returned earlier shares this map, so
            // its url lookups see the new menus. A file that XmlDataSet cannot read leaves the map
            // untouched.
            menuMap.clear();
            Map<String, Object> processMap = processXmlDoc(xds);
            String name = (String) processMap.get("siteName");
            // Set before the plugin sitemaps are read, so it stays set even when they fail and
            // null is returned.
            setSiteXmlDataSet(xds);
            WebSiteMenu siteMenu = new WebSiteMenu(name, (List<MenuItem>) processMap.get("menuList"),
                    menuMap, menuMapForIndex, contentDirList);
            siteMenu.setParam("name", name);
            siteMenu.setParam("domain", (String) processMap.get("domain"));
            // Plugin menus go through readMenu too, so they are added to the url and id maps and
            // the content-dir list as well.
            processPluginSitemap(siteMenu);
            return siteMenu;
        } catch (Exception e) {
            Logger.err.println(LOG_ID + "load menu file[" + filename + "] fail.", e);
        }
        return null;
    }

    /**
     * Parses the site-menu document into "siteName", "domain" and "menuList" (the top menus). The
     * menus are added to getMenuMap(); the id map, the content-dir list and the publish list are
     * made anew.
     */
    public Map<String, Object> processXmlDoc(XmlDataSet xds) {
        // These are new objects, so a WebSiteMenu made earlier keeps its old id map and
        // content-dir list. menuMap, in contrast, is shared.
        menuMapForIndex = new HashMap<String, MenuItem>();
        contentDirList = new ArrayList<MenuItem>();
        // Not handed to WebSiteMenu. It is reached only through getPublishMenuList.
        publishMenuList = new ArrayList<MenuItem>();
        Element root = xds.getDocument().getDocumentElement();
        Map<String, Object> processMap = new HashMap<String, Object>();
        processMap.put("siteName", root.getAttribute("name"));
        processMap.put("domain", root.getAttribute("domain"));
        // A new ArrayList, so processPluginSitemap can append to it.
        processMap.put("menuList", readMenuList(root, "topmenu"));
        return processMap;
    }

    /**
     * Adds the top menus of every web application's _resource/sitemap.xml (the applications
     * listed in WEBAPP_HOME_DIRS) after the site's own.
     */
    @SuppressWarnings("unchecked")
    public void processPluginSitemap(WebSiteMenu siteMenu) throws Exception {
        List<String> dirs = (List<String>) CoreApplication.getInstance().getAttribute(
                CoreApplication.WEBAPP_HOME_DIRS);
        // No WEBAPP_HOME_DIRS means no plugin menus. A plugin file that fails to parse throws, and
        // getWebSiteMenu then returns null.
        for (int i = 0; dirs != null && i < dirs.size(); i++) {
            File file = new File(dirs.get(i), "_resource/sitemap.xml");
            if (file.exists()) {
                Logger.info.println(LOG_ID + "plugin menu file:" + file);
                Element root = new XmlDataSet(file).getDocument().getDocumentElement();
                siteMenu.getMenuList().addAll(readMenuList(root, "topmenu"));
            }
        }
    }

    private List<MenuItem> readMenuList(Element parent, String tagName) {
        List<MenuItem> list = new ArrayList<MenuItem>();
        // Only direct children with the tag are read. Deeper menus are reached through their child
        // elements.
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (tagName.equals(n.getNodeName())) {
                list.add(readMenu((Element) n));
            }
        }
        return list;
    }

    private MenuItem readMenu(Element element) {
        Map<String, String> props = new LinkedHashMap<String, String>();
        readProperties(element, "", props);
        // The context path is added before the MenuItem is made, so getUrl and the "url" property
        // agree. For example, with context "/app", "/a.html" becomes "/app/a.html".
        props.computeIfPresent("url", (k, v) -> toLink(v));
        props.computeIfPresent("content-dir", (k, v) -> toLink(v));
        MenuItem item = new MenuItem(props.get("id"), props.get("url"));
        props.forEach(item::setProperty);
        // A missing or empty id or url is not indexed. When an id or url repeats, the later menu
        // replaces the earlier one.
        if (StringUtil.hasLength(item.getId())) {
            menuMapForIndex.put(item.getId(), item);
        }
        if (StringUtil.hasLength(item.getUrl())) {
            menuMap.put(item.getUrl(), item);
        }
        if (props.get("another-url") != null) {
            // Repeated another-url elements arrive already joined with ",". Each piece is trimmed,
            // then linked.
            for (String url : props.get("another-url").split(",")) {
                menuMap.put(toLink(url.trim()), item);
            }
        }
        if (StringUtil.hasLength(props.get("content-dir"))) {
            // A menu is listed before its children, so getMenu matches a parent's content-dir
            // before a child's.
            contentDirList.add(item);
        }
        if (StringUtil.hasLength(props.get("publish/source-url"))) {
            publishMenuList.add(item);
        }
        for (Node n = element.getFirstChild(); n != null; n = n.getNextSibling()) {
            if ("child".equals(n.getNodeName())) {
                item.getChildList().addAll(readMenuList((Element) n, "menu"));
            }
        }
        return item;
    }

    /**
     * Attributes and leaf element texts by name, nested ones under their path; repeated ones are
     * joined with ",". Child menus are left out.
     */
    private static void readProperties(Element element, String prefix, Map<String, String> props) {
        // Attributes come first, so a child element with the same name is appended after them,
        // e.g. "a,b".
        NamedNodeMap attrs = element.getAttributes();
        for (int i = 0; i < attrs.getLength(); i++) {
            props.put(prefix + attrs.item(i).getNodeName(), attrs.item(i).getNodeValue());
        }
        for (Node n = element.getFirstChild(); n != null; n = n.getNextSibling()) {
            String key = prefix + n.getNodeName();
            // Text and comment nodes are skipped, and so are child menus.
            if (n.getNodeType() != Node.ELEMENT_NODE || "child".equals(n.getNodeName())) {
                continue;
            }
            // An element with element children is recursed into with its path as the prefix. For
            // example <publish><source-url>x</source-url></publish> gives "publish/source-url" =
            // "x".
            if (((Element) n).getElementsByTagName("*").getLength() > 0) {
                readProperties((Element) n, key + "/", props);
            } else {
                String old = props.get(key);
                // Leaf text is trimmed. A repeated leaf is appended with ",".
                String text = n.getTextContent().trim();
                props.put(key, old == null ? text : old + "," + text);
            }
        }
    }

    private String toLink(String url) {
        // Only values starting with "/" get the prefix. Relative values, full URLs and null are
        // returned unchanged.
        return url != null && url.startsWith("/") ? contextPath + url : url;
    }

    public Map<String, MenuItem> getMenuMap() {
        return menuMap;
    }

    public Map<String, MenuItem> getMenuMapForIndex() {
        return menuMapForIndex;
    }

    public List<MenuItem> getContentDirList() {
        return contentDirList;
    }

    public List getPublishMenuList() {
        return publishMenuList;
    }

    public XmlDataSet getSiteXmlDataSet() {
        return siteXmlDataSet;
    }

    public void setSiteXmlDataSet(XmlDataSet siteXmlDataSet) {
        this.siteXmlDataSet = siteXmlDataSet;
    }
}
