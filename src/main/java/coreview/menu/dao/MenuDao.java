package coreview.menu.dao;

import coreview.menu.entity.WebSiteMenu;

import java.util.List;

/**
 * <pre>
 * site menu 데이터를 제공하는 DAO Interface 정의.
 * </pre>
 */
public interface MenuDao {
    /**
     * Must be called before getWebSiteMenu, which reads whatever source was set last.
     */
    public void setSourceInfo(String sourceInfo);
    public WebSiteMenu getWebSiteMenu();
    public List getPublishMenuList();
    public void setContextPath(String contextPath);
    public long getLastModified();
}
