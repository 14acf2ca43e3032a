/*
 * Loads a sitemap from database rows instead of an XML file, and can also write one back as rows.
 * Reading runs the "system/sitemap/sitemapSelect" query for a site id and rebuilds the rows into
 * an XmlDataSet shaped like the sitemap XML. That data set goes through the inherited
 * processXmlDoc to become a WebSiteMenu. Writing goes the other way: setXmlDataSet walks the XML
 * with transform, flattening each menu into a row whose ELEMENT_PID names its parent, and sends
 * all rows in one "sitemapTransform" call. getLastModified reads a timestamp kept in the root
 * row's JSON.
 */
package coreview.menu.dao;

import fenlevex.data.DataSet;
import fenlevex.data.InteractionBean;
import fenlevex.data.ResourceException;
import fenlevex.data.XmlDataSet;
import fenlevex.log.Logger;
import fenlevex.util.StringUtil;
import fenlevex.util.XmlJsonUtil;
import org.json.JSONObject;
import fenlevex.xml.XMLReferer;

import coreview.menu.entity.WebSiteMenu;

import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * <pre>
 * XML Database에서 site menu 데이터를 제공하는 DAO
 * </pre>
 */
public class XmlDbMenuDao extends XmlMenuDao {
    private final static String LOG_ID = "<t:XmlDbMenuDao> ";

    @Override
    public long getLastModified() {
        // Stays 0 when the query throws; the exception is only printed, so callers cannot tell a
        // failure from a missing root row.
        long lastModified = 0;
        try {
            lastModified = getLastModified(getSourceInfo());
        } catch (ResourceException re) {
            re.printStackTrace();
        }
        return lastModified;
    }

    public static long getLastModified(String siteId) throws ResourceException {
        DataSet input = new DataSet();
        input.put("sqlId", "selectByParentID");
        input.put("SITE_ID", siteId);
        // Selects only the site's ROOT row, where setXmlDataSet stores "last-modified" inside the
        // JSON column.
        input.put("ELEMENT_PID", "ROOT");
        InteractionBean ib = new InteractionBean();
        DataSet output = ib.execute("system/sitemap/sitemapSelect", input);
        if (output.getCount("JSON") > 0) {
            JSONObject siteMenuJson = new JSONObject(output.getText("JSON"));
            return siteMenuJson.getLong("last-modified");
        }
        return 0;
    }

    @Override
    public WebSiteMenu getWebSiteMenu(String dir, String filename) {
        long t1, t2;
        WebSiteMenu siteMenu;
        t1 = System.currentTimeMillis();
        // dir appears only in this log; filename is used as the site id for the database query.
        Logger.info.println(LOG_ID + "load menu dbms:" + dir + " name:" + filename);

        Logger.info.print("LOADING MENU ITEM ");
        Map menuMap = getMenuMap();
        try {
            XmlDataSet xds = getXmlDataSet(filename);
            // Empties the map from getMenuMap before processXmlDoc runs, so the same map later
            // handed to WebSiteMenu holds nothing from an earlier load of this DAO.
            menuMap.clear();  // 메뉴를 순서셋팅을 위해서 필요함
            Map<String, Object> processMap = processXmlDoc(xds);
            String name = (String) processMap.get("siteName");
            String domain = (String) processMap.get("domain");
            List menuList = (List) processMap.get("menuList");
            // XML 작업용 mapping 설정.
            setSiteXmlDataSet(xds);
            // WebSiteMenu 생성.
            siteMenu = new WebSiteMenu(name, menuList, menuMap,
                    getMenuMapForIndex(), getContentDirList());
            siteMenu.setParam("name", name);
            siteMenu.setParam("domain", domain);
            // plugin menu.
            processPluginSitemap(siteMenu);
            t2 = System.currentTimeMillis();
            Logger.info.println(LOG_ID + "load menu info sucess. loadtime:" + (t2 - t1));
            return siteMenu;
        } catch (Exception e) {
            e.printStackTrace();
            Logger.err.println(LOG_ID + "load menu dbms[" + filename + "] fail. " + e.toString());
        }
        // Any failure while building the menu is logged and yields null instead of an exception.
        return null;
    }

    /************************************************
     * Database 저장 포멧,
     * <ELEMENT_TP>sitemap</ELEMENT_TP>
     * <ELEMENT_ID>메뉴 id</ELEMENT_ID>
     * <ELEMENT_PID>- top-sitemap은 database에 "ROOT";, child-sitemap의 경우 부모 sitemap id</ELEMENT_PID>
     * <ELEMENT_SEQ>- root-menu를 포함하여 menu의 화면 표시순서를 지정</ELEMENT_SEQ>
     * <ELEMENT_NM>- 메뉴가 표시될 title 정보</ELEMENT_NM>
     * <ELEMENT_TEXT>- 메뉴가 연결될 url (root는 domain)</ELEMENT_TEXT>
     * <p/>
     * 기타 각정보를 포함하는 json string : 저장될 정보의 형태는 일정하지 않다.
     */
    public static XmlDataSet getXmlDataSet(String siteId) throws ResourceException {
        XmlDataSet xds = new XmlDataSet();
        InteractionBean ib = new InteractionBean();
        DataSet input = new DataSet();
        input.put("SITE_ID", siteId);
        DataSet output = ib.execute("system/sitemap/sitemapSelect", input);
        // With no rows for the site, the returned XmlDataSet has no /site-menu node at all.
        if (output.getCount("SITE_ID") > 0) {
            output.makeKeyIndex("ELEMENT_PID");
            // The root row is the one whose parent is the literal "ROOT"; its SITE_ID is then used
            // as the parent id of the top menus, matching how setXmlDataSet writes the site id as
            // the root ELEMENT_ID.
            int siteMenuIdx = output.findValueIndex("ELEMENT_PID", "ROOT");
            String siteID = output.getText("SITE_ID", siteMenuIdx);
            xds.put("/site-menu", null);
            JSONObject siteMenuJson = new JSONObject(output.getText("JSON", siteMenuIdx));
            XmlJsonUtil.setValueIfExist(xds, "/site-menu/@name", output.getText("ELEMENT_NM", siteMenuIdx));
            XmlJsonUtil.setValueIfExist(xds, "/site-menu/@domain", output.getText("ELEMENT_TEXT", siteMenuIdx));
            XmlJsonUtil.setValueIfExist(xds, "/site-menu/@authorizerIdPropagation", siteMenuJson, "authorizerIdPropagation");
            XmlJsonUtil.setValueIfExist(xds, "/site-menu/@propagation", siteMenuJson, "propagation");
            XmlJsonUtil.setValueIfExist(xds, "/site-menu/@last-modified", siteMenuJson, "last-modified");
            // top menu
            String topMenuXpath = "/site-menu/topmenu";
            // getChildTreeMap orders these rows by ELEMENT_SEQ, and each pass appends one topmenu
            // node.
            int[] topMenuIdxs = output.findValueIndexArray("ELEMENT_PID", siteID);
            Map map = getChildTreeMap(topMenuIdxs, output);
            Iterator<Integer> iter = map.keySet().iterator();
            while (iter.hasNext()) {
                int seq = iter.next();
                int topMenuIdx = (Integer) map.get(seq);
                String xpath = topMenuXpath;
                xds.add(xpath, null);
                // XPath positions start at 1: ELEMENT_SEQ 0, 1, 2 address topmenu[1], [2], [3].
                // This matches the nodes appended only because transform writes sequences 0, 1, 2
                // without gaps under each parent.
                xpath = xpath + "[" + (seq + 1) + "]/";
                setMenuXml(xds, xpath, output, topMenuIdx);
            }
            Logger.debug.println(LOG_ID + " generated sitemap XmlDataSet from database");
        }
        return xds;
    }

    public static void setXmlDataSet(String siteId, XmlDataSet sitemapXmlDs) throws ResourceException {
        long time = System.currentTimeMillis();
        // Seeding the set with the site id keeps any menu from reusing the root row's id.
        Set<String> idDuplSet = new HashSet<String>();
        idDuplSet.add(siteId);
        Logger.debug.println(LOG_ID + "start import sitemap from xml");
        XMLReferer xmlDoc = new XMLReferer(sitemapXmlDs);
        JSONObject siteMenuJson = new JSONObject();

        // Each import stamps the current time, which getLastModified later returns.
        siteMenuJson.put("last-modified", String.valueOf(time));
        XmlJsonUtil.extractToJson(xmlDoc, "site-menu", siteMenuJson);
        xmlDoc.lookup("/site-menu");
        String siteName = xmlDoc.getString("name");
        String siteDomain = xmlDoc.getString("domain");
        DataSet input = new DataSet();
        input.add("SITE_ID", siteId);
        input.add("ELEMENT_TP", "sitemap");
        input.add("ELEMENT_ID", siteId);
        input.add("ELEMENT_PID", "ROOT");
        // The root row is written first with sequence 0 and parent "ROOT"; transform then appends
        // every menu row to the same input before the single database call.
        input.add("ELEMENT_SEQ", "0");
        input.add("ELEMENT_NM", siteName);
        input.add("ELEMENT_TEXT", siteDomain);
        input.add("JSON", siteMenuJson.toString());

        transform(siteId, input, xmlDoc.lookup("/site-menu/topmenu"), siteId, idDuplSet);
        // database update...
        InteractionBean ib = new InteractionBean();
        DataSet output = ib.execute("system/sitemap/sitemapTransform", input);
        Logger.debug.println(LOG_ID + "success import sitemap from xml" + "\n" + output);
    }

    private static void setMenuXml(XmlDataSet xds, String xpath, DataSet output, int idx) {
        JSONObject elementJson = new JSONObject(output.getText("JSON", idx));
        String menuId = output.getText("ELEMENT_ID", idx);
        XmlJsonUtil.setValueIfExist(xds, xpath + "@id", output.getText("ELEMENT_ID", idx));
        XmlJsonUtil.setValueIfExist(xds, xpath + "@name", output.getText("ELEMENT_NM", idx));
        if (elementJson.has("menu")) {
            JSONObject menuJson = elementJson.getJSONObject("menu");
            XmlJsonUtil.setValueIfExist(xds, xpath + "@deviceRegx", menuJson, "deviceRegx");
            XmlJsonUtil.setValueIfExist(xds, xpath + "@parent-id", menuJson, "parent-id");
            XmlJsonUtil.setValueIfExist(xds, xpath + "@order", menuJson, "order");
            XmlJsonUtil.setValueIfExist(xds, xpath + "@authorizer", menuJson, "authorizer");
            XmlJsonUtil.setValueIfExist(xds, xpath + "@propagation", menuJson, "propagation");
            // Dropped so the attributes written above are not emitted again as a "menu" child
            // element by the loop below.
            elementJson.remove("menu");
        }
        XmlJsonUtil.setValueIfExist(xds, xpath + "url", output.getText("ELEMENT_TEXT", idx));

        Iterator<String> elemIter = elementJson.keys();
        while (elemIter.hasNext()) {
            String nodeName = elemIter.next();
            String targetXpath = xpath + nodeName;
            Object childObject = elementJson.get(nodeName);
            XmlJsonUtil.jsonToXml(xds, targetXpath, childObject, 0);
        }

        // child menu
        int[] childIdxs = output.findValueIndexArray("ELEMENT_PID", menuId);
        // The child container is created only when at least one row names this menu as its parent.
        if (childIdxs.length > 0) {
            xds.add(xpath + "child", null);
            Map map = getChildTreeMap(childIdxs, output);
            Iterator<Integer> iter = map.keySet().iterator();
            while (iter.hasNext()) {
                int seq = iter.next();
                int targetIdx = (Integer) map.get(seq);
                String childXpath = xpath + "child/menu";
                xds.add(childXpath, null);
                // For xpath "/site-menu/topmenu[1]/" and ELEMENT_SEQ 1 this gives
                // "/site-menu/topmenu[1]/child/menu[2]/".
                childXpath = childXpath + "[" + (seq + 1) + "]/";
                setMenuXml(xds, childXpath, output, targetIdx);
            }
        }

    }

    /**
     * Maps ELEMENT_SEQ to row index in ascending order. Rows sharing a sequence collide, so only
     * the last one listed survives.
     */
    private static Map<Integer, Integer> getChildTreeMap(int idxs[], DataSet ds) {
        Map<Integer, Integer> map = new TreeMap<Integer, Integer>();
        int ic = idxs.length;
        for (int i = 0; i < ic; i++) {
            int idx = idxs[i];
            map.put(ds.getInt("ELEMENT_SEQ", idx), idx);
        }
        return map;
    }


    /**
     * parentId : parent menu id.
     */
    private static void transform(String siteId, DataSet input, XMLReferer xmlDoc, String parentId, Set<String> idDuplSet) {
        // Position among siblings; it becomes the row's ELEMENT_SEQ and the suffix of a generated
        // id.
        int index = 0;
        while (xmlDoc.next()) {
            JSONObject json = new JSONObject();

            String xmlDocStringId = xmlDoc.getString("id");
            String name = xmlDoc.getString("name");
            if (!StringUtil.hasLength(name))
                name = "untitled";
            String url = xmlDoc.find("url").getText();
            // A menu without an id gets parentId plus the zero-filled index, e.g. "A03" for the
            // fourth child of "A".
            String id = StringUtil.hasLength(xmlDocStringId) ? xmlDocStringId : (parentId + StringUtil.fillZero(String.valueOf(index), 2));
            int idSeq = 1;
            // On a clash the candidate restarts from parentId+"01" and counts up, e.g. with "A01"
            // taken the menu becomes "A02", regardless of the id it asked for.
            while (idDuplSet.contains(id)) {
                id = parentId + StringUtil.fillZero(String.valueOf(idSeq), 2);
                idSeq++;
            }
            idDuplSet.add(id);
            JSONObject element = new JSONObject();
            XmlJsonUtil.setValueIfExist(element, "deviceRegx", xmlDoc.getString("deviceRegx"));
            XmlJsonUtil.setValueIfExist(element, "authorizer", xmlDoc.getString("authorizer"));
            XmlJsonUtil.setValueIfExist(element, "parent-id", xmlDoc.getString("parent-id"));
            XmlJsonUtil.setValueIfExist(element, "order", xmlDoc.getString("order"));
            XmlJsonUtil.setValueIfExist(element, "propagation", xmlDoc.getString("propagation"));
            XmlJsonUtil.setValueIfExist(json, "menu", element);

            XmlJsonUtil.extractToJson(xmlDoc, "content-dir", json);
            XmlJsonUtil.extractToJson(xmlDoc, "base-url", json);
            //array
            XmlJsonUtil.extractToJson(xmlDoc, "another-url", json, true);
            XmlJsonUtil.extractToJson(xmlDoc, "auth", json);
            XmlJsonUtil.extractToJson(xmlDoc, "layout", json);
            XmlJsonUtil.extractToJson(xmlDoc, "visual", json);
            XmlJsonUtil.extractToJson(xmlDoc, "active", json);
            XmlJsonUtil.extractToJson(xmlDoc, "css", json);
            XmlJsonUtil.extractToJson(xmlDoc, "xsl", json);
            XmlJsonUtil.extractToJson(xmlDoc, "hold", json);
            XmlJsonUtil.extractToJson(xmlDoc, "memo", json);
            XmlJsonUtil.extractToJson(xmlDoc, "command-class", json);
            //array
            XmlJsonUtil.extractToJson(xmlDoc, "param", json, true);
            XmlJsonUtil.extractToJson(xmlDoc, "bizxpress", json);

            // mark and reset return the cursor to the current menu after looking into publish, so
            // later reads and next() stay on this menu.
            xmlDoc.mark();
            xmlDoc.lookup("publish");
            String publishSourceUrl = xmlDoc.find("source-url").getText();
            // The publish block is stored only when source-url has text; otherwise time-gap and
            // min-page-size are not saved.
            if (StringUtil.hasLength(publishSourceUrl)) {
                element = new JSONObject();
                XmlJsonUtil.extractToJson(xmlDoc, "source-url", element);
                XmlJsonUtil.extractToJson(xmlDoc, "time-gap", element);
                XmlJsonUtil.extractToJson(xmlDoc, "min-page-size", element);
                XmlJsonUtil.setValueIfExist(json, "publish", element);
            }
            xmlDoc.reset();
            input.add("SITE_ID", siteId);
            input.add("ELEMENT_TP", "sitemap");
            input.add("ELEMENT_ID", id);
            input.add("ELEMENT_PID", parentId);
            input.add("ELEMENT_SEQ", index);
            input.add("ELEMENT_NM", name);
            input.add("ELEMENT_TEXT", url);
            input.add("JSON", json);
            xmlDoc.mark();
            xmlDoc.lookup("child/menu");
            // Recurses with this menu's id as parent, so children rows carry it in ELEMENT_PID;
            // the surrounding mark/reset restores the sibling position.
            transform(siteId, input, xmlDoc, id, idDuplSet);
            xmlDoc.reset();

            index++;
        }
    }

    /**
     * Builds a menu straight from a given XmlDataSet with a fresh XmlMenuDao. No database access,
     * no plugin sitemap processing, and no name or domain params are set.
     */
    public static WebSiteMenu getWebSiteMenuFromXds(XmlDataSet xds) throws Exception {
        XmlMenuDao dao = new XmlMenuDao();
        Map<String, Object> processMap = dao.processXmlDoc(xds);
        String siteName = (String) processMap.get("siteName");
        String domain = (String) processMap.get("domain");
        List menuList = (List) processMap.get("menuList");
        return new WebSiteMenu(siteName, menuList, dao.getMenuMap(),
                dao.getMenuMapForIndex(), dao.getContentDirList());
    }

}
