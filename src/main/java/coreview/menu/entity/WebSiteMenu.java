package coreview.menu.entity;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * <pre>
 * The menu tree of one site. Menus are found by id, and by url: an exact url (or another-url) first,
 * then the first menu whose content-dir starts the url.
 * </pre>
 */
public class WebSiteMenu {
    private String name;
    private List<MenuItem> menuList;
    /**
     * These are held as given, not copied. XmlMenuDao clears and refills this same map on its next
     * load.
     */
    private Map<String, MenuItem> menuMap;
    private Map<String, MenuItem> menuMapForIndex;
    private List<MenuItem> contentDirList;
    private List<MenuItem> publishMenuItemList;
    private Map<String, String> paramMap = new HashMap<String, String>();

    /**
     * @param menuList top menus in order
     * @param menuMap menus by url
     * @param menuMapForIndex menus by id
     * @param contentDirList menus having a content-dir, in order
     */
    public WebSiteMenu(String name, List<MenuItem> menuList, Map<String, MenuItem> menuMap,
            Map<String, MenuItem> menuMapForIndex, List<MenuItem> contentDirList) {
        this.name = name;
        this.menuList = menuList;
        this.menuMap = menuMap;
        this.menuMapForIndex = menuMapForIndex;
        this.contentDirList = contentDirList;
    }

    public String getName() {
        return name;
    }

    public void setParam(String key, String value) {
        paramMap.put(key, value);
    }

    public String getParam(String key) {
        return paramMap.get(key);
    }

    public MenuItem getMenuById(String id) {
        return menuMapForIndex.get(id);
    }

    /**
     * An exact url or another-url match wins. Otherwise the first content-dir menu in document
     * order whose content-dir starts the url is used. url must not be null once a content-dir menu
     * exists.
     */
    public MenuItem getMenu(String url) {
        MenuItem item = menuMap.get(url);
        for (int i = 0; item == null && i < contentDirList.size(); i++) {
            // A plain string prefix. For example content-dir "/app/a/" matches "/app/a/b.html".
            if (url.startsWith(contentDirList.get(i).getProperty("content-dir"))) {
                item = contentDirList.get(i);
            }
        }
        return item;
    }

    public List<MenuItem> getMenuList() {
        return menuList;
    }

    /**
     * Menus that have a publish source-url.
     */
    public void setPublishMenuItemList(List<MenuItem> publishMenuItemList) {
        // Never set by the constructor, so the list is null until this is called.
        this.publishMenuItemList = publishMenuItemList;
    }

    public List<MenuItem> getPublishMenuItemList() {
        return publishMenuItemList;
    }
}
