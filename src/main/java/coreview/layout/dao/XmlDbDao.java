/*
 * Keeps layout and device configuration as database rows instead of a file, using the source info
 * as a site ID. load fetches the rows, rebuilds an XmlDataSet with the same layout-profile paths a
 * file would have, and hands it to the inherited processXmlDoc. setXmlDataSet goes the other way,
 * flattening such a dataset into rows linked by ELEMENT_ID, ELEMENT_PID and ELEMENT_SEQ with
 * attributes packed into a JSON column. getLastModified reads the timestamp that setXmlDataSet
 * writes into the layouts root row.
 */
package coreview.layout.dao;

import fenlevex.data.DataSet;
import fenlevex.data.InteractionBean;
import fenlevex.data.ResourceException;
import fenlevex.data.XmlDataSet;
import fenlevex.log.Logger;
import fenlevex.util.StringUtil;
import fenlevex.util.XmlJsonUtil;
import org.json.JSONArray;
import org.json.JSONObject;
import fenlevex.xml.XMLReferer;

import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

public class XmlDbDao extends XmlFileDao {
    /**
     * 로그 표시할 경우 사용할 로그ID 접두문자열
     */
	private static final String LOG_ID = "<t:XmlDbDao> ";


    @Override
	public long getLastModified() {
    	// Stays 0 when the lookup throws; the static overload also returns 0 when no root row
    	// exists.
    	long lastModified = 0;
		try {
			lastModified = getLastModified(getSourceInfo());
		} catch (ResourceException re) {
            re.printStackTrace();
        }
		return lastModified;
	}

    @Override
	public void load(Map layoutStore, List layoutStoreList) throws Exception {

		String sourceInfo = getSourceInfo();
		// The source info is used here as a site ID, not a file name.
		XmlDataSet layoutXml = getXmlDataSet(sourceInfo);

        processXmlDoc(layoutXml, layoutStore, layoutStoreList);

        // Stored only after processXmlDoc returns, so if processing throws the previous dataset is
        // kept.
        setLayoutXmlDataSet(layoutXml);
	}

	public static XmlDataSet getXmlDataSet(String siteId) throws ResourceException {
		InteractionBean ib = new InteractionBean();
		DataSet input = new DataSet();
		input.put("SITE_ID", siteId);
		DataSet output = ib.execute("system/sitemap/layoutSelect", input);

		XmlDataSet xds = new XmlDataSet();
		output.makeKeyIndex("ELEMENT_PID");
		String xpath = "";
		// The devices root row is the one whose parent is ROOT_DV; -1 means no devices section,
		// which is then left out of the dataset.
		int rootIdx = output.findValueIndex("ELEMENT_PID", "ROOT_DV");
		if (rootIdx != -1) {
			xpath = "/layout-profile/portal/devices";
			xds.add(xpath, null);
			JSONObject elemJson = new JSONObject(output.getText("JSON", rootIdx));
			XmlJsonUtil.setValueIfExist(xds, xpath + "/@default-device-name", elemJson, "default-device-name");
			XmlJsonUtil.setValueIfExist(xds, xpath + "/@last-modified", elemJson, "last-modified");
			String rootId = output.getText("ELEMENT_ID", rootIdx);
			// Children are rows whose parent is the root row's own ELEMENT_ID, for example DV as
			// written by setXmlDataSet.
			int[] childIdxs = output.findValueIndexArray("ELEMENT_PID", rootId);

			// Ordered by ELEMENT_SEQ; two children with the same sequence keep only the later row
			// index.
			Map map = getChildTreeMap(childIdxs, output);
			Iterator iter = map.keySet().iterator();
			while(iter.hasNext()) {
				int seq = (Integer)iter.next();
				int targetIdx = (Integer)map.get(seq);
				elemJson = new JSONObject(output.getText("JSON", targetIdx));
				elemJson.put("name", output.getText("ELEMENT_NM", targetIdx));
				// XPath positions are 1-based, so sequence 0 becomes device[1]; the row name is
				// added to the JSON before conversion.
				XmlJsonUtil.jsonToXml(xds, xpath + "/device", elemJson, seq + 1);
			}
		}
		// Same walk for layouts, rooted at the row whose parent is ROOT_LO.
		rootIdx = output.findValueIndex("ELEMENT_PID", "ROOT_LO");
		if (rootIdx != -1) {
			xpath = "/layout-profile/portal/layouts";
			xds.add(xpath, null);
			JSONObject elemJson = new JSONObject(output.getText("JSON", rootIdx));
			XmlJsonUtil.setValueIfExist(xds, xpath + "/@default", elemJson, "default");
			XmlJsonUtil.setValueIfExist(xds, xpath + "/@last-modified", elemJson, "last-modified");

			String rootId = output.getText("ELEMENT_ID", rootIdx);
			int[] childIdxs = output.findValueIndexArray("ELEMENT_PID", rootId);

			Map map = getChildTreeMap(childIdxs, output);
			Iterator iter = map.keySet().iterator();
			while(iter.hasNext()) {
				int seq = (Integer)iter.next();
				int targetIdx = (Integer)map.get(seq);
				elemJson = new JSONObject(output.getText("JSON", targetIdx));
				elemJson.put("name", output.getText("ELEMENT_NM", targetIdx));
				xds.add(xpath + "/layout", null);
				// Addresses the node just added by position: sequence 2 gives layout[3].
				String childXpath = xpath + "/layout" + "[" + (seq + 1) + "]";
				XmlJsonUtil.setValueIfExist(xds, childXpath + "/@name", output.getText("ELEMENT_NM", targetIdx));
				// org.json throws JSONException if a layout's JSON has no template-page array;
				// each entry i becomes template-page[i + 1].
				JSONArray arr = elemJson.getJSONArray("template-page");
				for (int i = 0, ic = arr.length(); i < ic; i++) {
					XmlJsonUtil.jsonToXml(xds, childXpath + "/template-page", arr.getJSONObject(i), i + 1);
				}
			}
		}
		Logger.debug.println(LOG_ID + " generated layout XmlDataSet from database");
		return xds;
	}

	/**
	 * layout.xml XmlDataSet을 설정 관련 테이블 형식에 적합한 형태로 변환 transform 후 DB에 적용한다.
	 * @param siteId   사이트 ID
	 * @param layoutXmlDs layout.xml을 읽어들여 생성한 XmlDataSet 인스턴스
	 * @throws ResourceException DB에 설정을 수정하거나 추가하는 과정에서 실패한 경우
	 */
	public static void setXmlDataSet(String siteId, XmlDataSet layoutXmlDs) throws ResourceException {
		// One timestamp is written as last-modified into both root rows.
		long currentTimeMillis = System.currentTimeMillis();
		Set<String> idDuplSet = new HashSet<String>();

		Logger.debug.println(LOG_ID + "start import layout from xml");
		XMLReferer xmlDoc = new XMLReferer(layoutXmlDs);
		// A single DataSet collects every root and child row and is submitted once at the end.
		DataSet input = new DataSet();
		String elementType = "layout";

		JSONObject layoutJson = new JSONObject();
		xmlDoc.lookup("/layout-profile/portal/layouts");
		XmlJsonUtil.setValueIfExist(layoutJson, "default", xmlDoc.getString("default"));
		XmlJsonUtil.setValueIfExist(layoutJson, "last-modified", String.valueOf(currentTimeMillis));
		input.add("SITE_ID", siteId);
		input.add("ELEMENT_TP", elementType);
		// Root ID LO under ROOT_LO matches what getXmlDataSet searches for: the root by ROOT_LO,
		// then its children by LO.
		input.add("ELEMENT_ID", "LO");
		input.add("ELEMENT_PID", "ROOT_LO");
		input.add("ELEMENT_SEQ", "0");
		input.add("ELEMENT_NM", elementType);
		input.add("ELEMENT_TEXT", "");
		input.add("JSON", layoutJson.toString());
		xmlDoc.lookup(elementType);

		transform(siteId, elementType, input, xmlDoc, "LO", idDuplSet);

		elementType = "device";

		JSONObject deviceJson = new JSONObject();
		xmlDoc.lookup("/layout-profile/portal/devices");
		XmlJsonUtil.setValueIfExist(deviceJson, "default-device-name", xmlDoc.getString("default-device-name"));
		XmlJsonUtil.setValueIfExist(deviceJson, "last-modified", String.valueOf(currentTimeMillis));
		input.add("SITE_ID", siteId);
		input.add("ELEMENT_TP", elementType);
		input.add("ELEMENT_ID", "DV");
		input.add("ELEMENT_PID", "ROOT_DV");
		input.add("ELEMENT_SEQ", "0");
		input.add("ELEMENT_NM", elementType);
		input.add("ELEMENT_TEXT", "");
		input.add("JSON", deviceJson.toString());
		xmlDoc.lookup("/layout-profile/portal/devices/" + elementType);

		transform(siteId, elementType, input, xmlDoc, "DV", idDuplSet);


		InteractionBean ib = new InteractionBean();
		// One call sends all collected layout and device rows.
		DataSet output = ib.execute("system/sitemap/layoutTransform", input);

		Logger.debug.println(LOG_ID + "success import layout from xml\n" + output);
	}

	/**
	 * Only the layouts root row is read; the devices root carries the same timestamp when both
	 * come from setXmlDataSet.
	 */
	public static long getLastModified(String siteId) throws ResourceException {
		DataSet input = new DataSet();
		input.put("sqlId", "selectByParentID");
		input.put("SITE_ID", siteId);
		input.put("ELEMENT_TP", "layout");
		input.put("ELEMENT_PID", "ROOT_LO");

		InteractionBean ib = new InteractionBean();
		DataSet output = ib.execute("system/sitemap/layoutSelect", input);

		if (output.getCount("JSON") > 0) {
			JSONObject layoutJson = new JSONObject(output.getText("JSON"));
			return layoutJson.getLong("last-modified");
		} else {
			return 0;
		}
	}

	/**
	 * ELEMENT_SEQ 순으로 정렬된 (순번, 행 인덱스) 맵을 만든다.
	 */
	private static Map<Integer, Integer> getChildTreeMap(int[] idxs, DataSet ds) {
		Map<Integer, Integer> map = new TreeMap<Integer, Integer>();
		for (int i = 0, ic = idxs.length; i < ic; i++) {
			int idx = idxs[i];
			map.put(ds.getInt("ELEMENT_SEQ", idx), idx);
		}
		return map;
	}

	private static void transform(String siteId, String elementTp, DataSet input, XMLReferer xmlDoc, String parentId
		, Set<String> idDuplSet) {

		// The index is both the position part of the child ID and its ELEMENT_SEQ, so the reader's
		// sequence order matches document order.
		int index = 0;
		while(xmlDoc.next()) {
			JSONObject json = new JSONObject();
			// Child ID is the parent ID followed by the index filled through StringUtil.fillZero
			// to width 2.
			String id = parentId + StringUtil.fillZero(String.valueOf(index), 2);
			String name = xmlDoc.getString("name");
			// mark and reset save and restore the cursor, so reading child values does not disturb
			// iteration by next.
			xmlDoc.mark();
			if ("layout".equals(elementTp)) {
				XmlJsonUtil.extractToJson(xmlDoc, "template-page", json, true);
			} else if ("device".equals(elementTp)) {
				// Devices keep only domain and reg-exp; layouts keep only their template-page
				// entries.
				XmlJsonUtil.setValueIfExist(json, "domain", xmlDoc.getString("domain"));
				XmlJsonUtil.setValueIfExist(json, "reg-exp", xmlDoc.getString("reg-exp"));
			}
			xmlDoc.reset();

			input.add("SITE_ID", siteId);
			input.add("ELEMENT_TP", elementTp);
			input.add("ELEMENT_ID", id);
			input.add("ELEMENT_PID", parentId);
			input.add("ELEMENT_SEQ", index);
			input.add("ELEMENT_NM", name);
			input.add("ELEMENT_TEXT", "");
			input.add("JSON", json.toString());


			index++;
		}

	}

}
