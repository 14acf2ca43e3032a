package coreview.layout.dao;

import fenlevex.CoreApplication;
import fenlevex.data.XmlDataSet;
import fenlevex.util.StringUtil;

import coreview.layout.entity.Layout;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Reads the layouts and devices from the layout XML file named by the source info, taken under
 * FENLEVEX_CONFIG_HOME when it is not absolute:
 * <pre>
 * &lt;layout-profile&gt;&lt;portal&gt;
 *   &lt;devices default-device-name="pc"&gt;&lt;device name="mobile" domain="^m\." reg-exp="Mobile"/&gt;&lt;/devices&gt;
 *   &lt;layouts default="default"&gt;&lt;layout name="default"&gt;&lt;template-page&gt;...&lt;/template-page&gt;&lt;/layout&gt;&lt;/layouts&gt;
 * &lt;/portal&gt;&lt;/layout-profile&gt;
 * </pre>
 * A value is read from the attribute, else from the child element of that name.
 */
public class XmlFileDao extends LayoutDaoBase {

	private File getSourceFile() {
		// A relative path resolves against FENLEVEX_CONFIG_HOME, not the working directory.
		File file = new File(getSourceInfo());
		if (!file.isAbsolute()) {
			file = new File(CoreApplication.getInstance().getAttributeText(
					CoreApplication.FENLEVEX_CONFIG_HOME), getSourceInfo());
		}
		return file;
	}

	public long getLastModified() {
		// 0 when the file is missing, as File.lastModified gives.
		return getSourceFile().lastModified();
	}

	public void load(Map layoutStore, List layoutStoreList) throws Exception {
		XmlDataSet layoutXml = new XmlDataSet(getSourceFile());

		processXmlDoc(layoutXml, layoutStore, layoutStoreList);

		// Stored only after processing succeeds, so a failed parse keeps the previous data set.
		setLayoutXmlDataSet(layoutXml);
	}

	/**
	 * Replaces the device rules, the layouts of the given map and list, and the defaults with
	 * those of the document. A device without reg-exp is found by its domain only.
	 */
	@SuppressWarnings("unchecked")
	protected void processXmlDoc(XmlDataSet layoutXml, Map layoutStore, List layoutStoreList) {
		Document doc = layoutXml.getDocument();

		// Each load replaces the device rules. Only the first devices element gives the default
		// device name, and with none it becomes null.
		getPatternInfoList().clear();
		NodeList nodes = doc.getElementsByTagName("devices");
		setDefaultDeviceName(nodes.getLength() == 0 ? null
				: getValueMap((Element) nodes.item(0)).get("default-device-name"));
		nodes = doc.getElementsByTagName("device");
		for (int i = 0; i < nodes.getLength(); i++) {
			Map<String, String> device = getValueMap((Element) nodes.item(i));
			String regExp = device.get("reg-exp");
			String domain = device.get("domain");
			// "(?!)" never matches, so a device without reg-exp is found only by its domain; an
			// empty domain gives a null pattern. An invalid expression throws after the list was
			// cleared.
			getPatternInfoList().add(new PatternInfo(device.get("name"),
					Pattern.compile(StringUtil.hasLength(regExp) ? regExp : "(?!)"),
					StringUtil.hasLength(domain) ? Pattern.compile(domain) : null));
		}

		// Cleared before reading. For duplicate layout names, the later layout replaces the
		// earlier in the map, but both stay in the list.
		layoutStore.clear();
		layoutStoreList.clear();
		nodes = doc.getElementsByTagName("layout");
		for (int i = 0; i < nodes.getLength(); i++) {
			Element element = (Element) nodes.item(i);
			List<Map<String, String>> pages = new ArrayList<Map<String, String>>();
			// Matches template-page elements at any depth below the layout, in document order.
			NodeList pageNodes = element.getElementsByTagName("template-page");
			for (int j = 0; j < pageNodes.getLength(); j++) {
				pages.add(getValueMap((Element) pageNodes.item(j)));
			}
			Layout layout = new Layout(getValueMap(element).get("name"), pages);
			layoutStore.put(layout.getName(), layout);
			layoutStoreList.add(layout);
		}
		nodes = doc.getElementsByTagName("layouts");
		// Null when there is no layouts element or its default names no layout; only the first
		// layouts element counts.
		setDefaultLayout(nodes.getLength() == 0 ? null
				: (Layout) layoutStore.get(getValueMap((Element) nodes.item(0)).get("default")));
	}

	/**
	 * The attributes of the element and the trimmed text of its child elements, by name.
	 */
	private static Map<String, String> getValueMap(Element element) {
		// Keeps child order. Attributes go in after child elements, so an attribute wins over a
		// child of the same name, and a repeated child keeps its last text.
		Map<String, String> map = new LinkedHashMap<String, String>();
		for (Node n = element.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n.getNodeType() == Node.ELEMENT_NODE) {
				// getTextContent includes the text of nested elements too.
				map.put(n.getNodeName(), n.getTextContent().trim());
			}
		}
		NamedNodeMap attrs = element.getAttributes();
		for (int i = 0; i < attrs.getLength(); i++) {
			map.put(attrs.item(i).getNodeName(), attrs.item(i).getNodeValue());
		}
		return map;
	}
}
