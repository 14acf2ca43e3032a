/*
 * Loads and caches site menus per source name, exposed through one shared instance from
 * getInstance. getWebSiteMenu asks a MenuDao for a source's WebSiteMenu, stores it in siteMenuMap
 * and attaches the DAO's publish list. loadSitemap and reloadSitemap store the menu for the
 * current sourceInfo in siteMenu. Lookups by url or id read siteMenuMap instead, so their source
 * must already be loaded.
 */
package coreview.menu.bean;

import fenlevex.CoreApplication;
import fenlevex.log.Logger;
import fenlevex.util.CollectionFactory;

import coreview.menu.dao.MenuDao;
import coreview.menu.dao.XmlMenuDao;
import coreview.menu.entity.MenuItem;
import coreview.menu.entity.WebSiteMenu;

import java.util.List;
import java.util.Map;

/**
 * <pre>
 * 각 사이트별 source infomation에 대응하는 메뉴 정보를 담는다.
 * </pre>
 */
public class MenuMgrBean {
    private final static String LOG_ID = "<t:MenuMgrBean> ";

    /**
     * Mutable static: setSourceInfo overwrites it, so instances built afterwards start with the
     * last source set on any instance.
     */
    public static String DEFAULT = "sitemap.xml";
    public final static String KEY = "site_menu";

    /**
     * Cache of loaded menus keyed by source name; entries are replaced only when getWebSiteMenu is
     * called with isReload true.
     */
    private Map<String, WebSiteMenu> siteMenuMap = CollectionFactory.getDefaultMap();
    private WebSiteMenu siteMenu;
    private MenuItem defaultMenu = new MenuItem("default", "");
    private MenuDao menuDao;

    private static MenuMgrBean instance;
    private String sourceInfo = DEFAULT;

    /**
     * Resolves the "coreview.menuDao" bean once and falls back to XmlMenuDao on any exception; the
     * result is reused until reloadSitemap nulls it.
     */
    public MenuDao getMenuDao() {
        if (menuDao == null) {
            try {
                menuDao = (MenuDao) CoreApplication.getInstance().getBean("coreview.menuDao");
            } catch (Exception ex) {
                menuDao = new XmlMenuDao();
            }
        }
        return menuDao;
    }

    public void setMenuDao(MenuDao menuDao) {
        this.menuDao = menuDao;
    }

    protected void loadSitemap() {
        siteMenu = getWebSiteMenu(sourceInfo, true);
    }

    /**
     * The first call builds the instance and always loads the sitemap, ignoring isReload; later
     * calls reload only when isReload is true. Synchronized, so a concurrent first call waits for the
     * one instance and its loaded sitemap.
     */
    public static synchronized MenuMgrBean getInstance(boolean isReload) {
        if (instance == null) {
            try {
                instance = (MenuMgrBean) CoreApplication.getInstance().getBean("coreview.menuMgr");
            } catch (Exception e) {
                e.printStackTrace();
               // Without the application bean, a plain instance is used with the default
               // sourceInfo and DAO lookup.
               instance = new MenuMgrBean();
            }
            instance.loadSitemap();
            return instance;
        }
        if (isReload) {
            instance.loadSitemap();
        }
        return instance;
    }

    public static synchronized void clear() {
        instance = null;
    }

    public MenuItem getMenuItem(String url) {
        return getMenuItem(sourceInfo, url);
    }

    public MenuItem getMenuItemById(String id) {
        // Reads the cache rather than the siteMenu field, so sourceInfo must have been loaded
        // first or the map returns null.
        WebSiteMenu siteMenu = siteMenuMap.get(sourceInfo);
        return siteMenu.getMenuById(id);
    }

    MenuItem getMenuItem(String srcName, String url) {
        WebSiteMenu siteMenu = siteMenuMap.get(srcName);
        return siteMenu.getMenu(url);
    }

    public void reloadSitemap() {
        siteMenu = getWebSiteMenu(sourceInfo, true);
        // Clearing after the load makes the next getWebSiteMenu call resolve the DAO bean again.
        menuDao = null;
    }

    public WebSiteMenu getWebSiteMenu(String srcName, boolean isReload) {
        String documentRoot = CoreApplication.getInstance().getAttributeText("WEB_DOCUMENT_ROOT");
        String contextPath = CoreApplication.getInstance().getAttributeText("WEB_CONTEXT_NAME");
        // With isReload false, a second call for the same srcName returns the cached menu without
        // touching the DAO.
        WebSiteMenu siteMenu = siteMenuMap.get(srcName);
        if (siteMenu == null || isReload) {
            Logger.debug.println(LOG_ID + "초기화  documentRoot:" + documentRoot);
            Logger.debug.println(LOG_ID + "초기화  contextPath:" + contextPath);
            Logger.debug.println(LOG_ID + "초기화  isReload:" + isReload);
            MenuDao dao = getMenuDao();
            Logger.info.println(LOG_ID + "Menu DAO class : " + dao.getClass().getName() );
            // The DAO instance is shared across sources, so the source and context path are set
            // again before every load.
            dao.setSourceInfo(srcName);
            dao.setContextPath(contextPath);
            siteMenu = dao.getWebSiteMenu();
            siteMenuMap.put(srcName, siteMenu);
            // The menu is already in the map, so the publish list set here is visible through the
            // cached entry too.
            siteMenu.setPublishMenuItemList(dao.getPublishMenuList());
        }
        return siteMenu;
    }

    public WebSiteMenu getWebSiteMenu() {
        return siteMenu;
    }

    public List getAllMenuList() {
        return siteMenu.getMenuList();
    }

    /**
     * Only switches the source; call reloadSitemap afterwards to make siteMenu follow it.
     */
    public void setSourceInfo(String sourceInfo) {
        this.sourceInfo = sourceInfo;
        this.DEFAULT = sourceInfo;
    }

}
