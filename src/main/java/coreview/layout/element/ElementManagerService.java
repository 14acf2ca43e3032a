package coreview.layout.element;

import fenlevex.CoreApplication;
import fenlevex.data.XmlDataSet;
import fenlevex.log.Logger;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Provides the web elements of the element file (sourceInfo, by default web/element.xml under
 * FENLEVEX_CONFIG_HOME), read again whenever the file changes:
 * <pre>
 * &lt;elements&gt;
 *   &lt;element name="menu" require="common,jquery"&gt;
 *     &lt;content type="css|js|html"&gt;&lt;![CDATA[ markup ]]&gt;&lt;/content&gt;
 *   &lt;/element&gt;
 * &lt;/elements&gt;
 * </pre>
 * A device-specific element is named base + "." + device name, for example "menu.mobile".
 */
public class ElementManagerService {
	private static final String LOG_ID = "<t:ElementManagerService> ";

	/**
	 * Group 3 is the value between the quotes. The non-greedy match ends at the first closing
	 * quote, so src="a.js" gives "a.js".
	 */
	private static final Pattern FILE_PATTERN = Pattern.compile("((src|href)=\"(.*?)\")",
			Pattern.CASE_INSENSITIVE);

	private String sourceInfo = "web/element.xml";

	private Map<String, WebElement> elementMap = new HashMap<String, WebElement>();

	private long lastModified = -1;

	public void setSourceInfo(String sourceInfo) {
		this.sourceInfo = sourceInfo;
	}

	/**
	 * Null when no element has the name. A failed read is logged and the earlier elements stay.
	 */
	public synchronized WebElement getWebElement(String name) {
		// A relative sourceInfo is resolved against FENLEVEX_CONFIG_HOME on every call, so a
		// changed home is picked up.
		File file = new File(sourceInfo);
		if (!file.isAbsolute()) {
			file = new File(CoreApplication.getInstance().getAttributeText(
					CoreApplication.FENLEVEX_CONFIG_HOME), sourceInfo);
		}
		if (file.lastModified() != lastModified) {
			// The time is stored before loading. A file that fails to parse is not read again
			// until it changes, and the earlier elements stay.
			lastModified = file.lastModified();
			try {
				// The map is replaced only once a whole load has succeeded.
				elementMap = load(file);
			} catch (Exception e) {
				Logger.err.println(LOG_ID + "load element file fail. " + file, e);
			}
		}
		return elementMap.get(name);
	}

	/**
	 * Every src or href value naming a file under WEB_DOCUMENT_ROOT gets an ElementInfo.
	 */
	private Map<String, WebElement> load(File file) throws Exception {
		Map<String, WebElement> map = new HashMap<String, WebElement>();
		String docRoot = CoreApplication.getInstance().getAttributeText(
				CoreApplication.WEB_DOCUMENT_ROOT);
		NodeList nodes = new XmlDataSet(file).getDocument().getElementsByTagName("element");
		for (int i = 0; i < nodes.getLength(); i++) {
			Element element = (Element) nodes.item(i);
			String require = element.getAttribute("require").trim();
			WebElement we = new WebElement(element.getAttribute("name"),
					require.length() == 0 ? new String[0] : require.split("\\s*,\\s*"));
			NodeList contents = element.getElementsByTagName("content");
			for (int j = 0; j < contents.getLength(); j++) {
				Element content = (Element) contents.item(j);
				we.addContent(content.getAttribute("type"), content.getTextContent().trim());
			}
			Matcher matcher = FILE_PATTERN.matcher(we.getContent());
			// With no docRoot, no ElementInfo is made. A value that names no existing file under
			// docRoot is skipped.
			while (docRoot != null && matcher.find()) {
				File f = new File(docRoot, matcher.group(3));
				if (f.isFile()) {
					we.getElementInfoMap().put(matcher.group(3), new ElementInfo(f));
				}
			}
			// A repeated element name replaces the earlier definition.
			map.put(we.getName(), we);
		}
		Logger.info.println(LOG_ID + "loaded " + map.size() + " elements from " + file);
		return map;
	}
}
