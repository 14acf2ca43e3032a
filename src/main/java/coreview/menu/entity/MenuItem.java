package coreview.menu.entity;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * <pre>
 * One menu. The attributes and child elements of its sitemap node are kept as properties by
 * name (nested ones as "publish/source-url", repeated ones joined with ","), and its child menus
 * in order.
 * </pre>
 */
public class MenuItem {
    private String id;
    private String url;
    /**
     * Keeps the properties in sitemap order.
     */
    private Map<String, String> properties = new LinkedHashMap<String, String>();
    private List<MenuItem> childList = new ArrayList<MenuItem>();

    /**
     * id and url are fixed here. setProperty("url", ...) changes only the property, not getUrl.
     */
    public MenuItem(String id, String url) {
        this.id = id;
        this.url = url;
    }

    public String getId() {
        return id;
    }

    public String getUrl() {
        return url;
    }

    public String getProperty(String key) {
        return properties.get(key);
    }

    public void setProperty(String key, String value) {
        properties.put(key, value);
    }

    public List<MenuItem> getChildList() {
        // The live list, filled after construction.
        return childList;
    }
}
