package coreview.layout.entity;

import java.util.List;
import java.util.Map;

/**
 * One named layout with its template-page entries in configured order. Each entry maps the
 * attribute and child element names of a template-page node to their text.
 */
public class Layout {
	private String name;

	private List<Map<String, String>> templatePageList;

	/**
	 * The list is kept as given, so later changes to it show in the layout.
	 */
	public Layout(String name, List<Map<String, String>> templatePageList) {
		this.name = name;
		this.templatePageList = templatePageList;
	}

	public String getName() {
		return name;
	}

	public List<Map<String, String>> getTemplatePageList() {
		return templatePageList;
	}
}
