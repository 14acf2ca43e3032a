package fenlevex.beans;

import fenlevex.log.Logger;
import fenlevex.xml.DocBuilder;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

/**
 * Reads Spring beans XML itself: bean id/class, property name with value, ref or a nested
 * bean, list, map/entry and value, injected through setters. Every bean is a singleton; the
 * beans are made in file order, and a ref makes its bean first, from any of the files.
 */
public class DefaultBeanFactory implements BeanFactory {

	/**
	 * Beans are made in insertion order. A repeated id, even from a later file, replaces the
	 * definition but keeps the first one's position.
	 */
	private final Map<String, Element> definitions = new LinkedHashMap<String, Element>();

	private final Map<String, Object> beans = new HashMap<String, Object>();

	public DefaultBeanFactory(String[] beanConfigPaths) throws IOException, SAXException {
		for (String path : beanConfigPaths) {
			// Only top-level bean elements with an id are defined.
			for (Element bean : children(DocBuilder.getDocument(new File(path), false).getDocumentElement())) {
				if ("bean".equals(bean.getNodeName()) && bean.hasAttribute("id")) {
					definitions.put(bean.getAttribute("id"), bean);
				}
			}
		}
		for (String id : definitions.keySet()) {
			try {
				// Made here so that every bean exists before the factory is used.
				getBean(id);
			} catch (RuntimeException e) {
				// A bean that cannot be made is not made; getBean tries again and throws.
				Logger.warn.println("<f:DefaultBeanFactory> bean " + id + " failed: " + e);
			}
		}
	}

	@Override
	public synchronized Object getBean(String id) {
		Object bean = beans.get(id);
		if (bean == null) {
			Element definition = definitions.get(id);
			if (definition == null) {
				throw new IllegalArgumentException("no bean named " + id);
			}
			try {
				// create stores the bean by id before setting its properties, so a reference cycle
				// ends at the partly set bean instead of recursing.
				bean = create(definition, id);
			} catch (ReflectiveOperationException e) {
				throw new IllegalStateException("bean " + id + " failed", e);
			}
		}
		return bean;
	}

	@Override
	public synchronized String[] getBeanDefinitionNames() {
		return definitions.keySet().toArray(new String[definitions.size()]);
	}

	@Override
	public synchronized void close() {
		// Only the made beans are forgotten. The definitions stay, so a later getBean makes a new
		// bean.
		beans.clear();
	}

	/**
	 * Makes a bean and sets its properties. A named bean is known before its properties are set,
	 * so two beans may refer to each other.
	 */
	private Object create(Element definition, String id) throws ReflectiveOperationException {
		// Needs a no-argument constructor that reflection can reach. Otherwise a
		// ReflectiveOperationException is raised.
		Object bean = Class.forName(definition.getAttribute("class")).getDeclaredConstructor().newInstance();
		if (id != null) {
			// Nested beans (id null) are never stored. Each use makes a new object.
			beans.put(id, bean);
		}
		try {
			for (Element property : children(definition)) {
				if ("property".equals(property.getNodeName())) {
					setProperty(bean, property.getAttribute("name"), value(property, "value", "ref"));
				}
			}
		} catch (ReflectiveOperationException | RuntimeException e) {
			if (id != null) {
				// The bean is removed so that a later getBean starts over. Beans that already took
				// a reference to it keep that object.
				beans.remove(id);
			}
			throw e;
		}
		return bean;
	}

	/**
	 * The value of a property or map entry: its value attribute, its ref attribute, or its
	 * child element.
	 */
	private Object value(Element holder, String valueName, String refName) throws ReflectiveOperationException {
		// A value attribute wins over ref, and value="" still counts. A holder with neither
		// attribute and no child gives null.
		if (holder.hasAttribute(valueName)) {
			return holder.getAttribute(valueName);
		}
		if (holder.hasAttribute(refName)) {
			return getBean(holder.getAttribute(refName));
		}
		List<Element> elements = children(holder);
		// Only the first child element is used.
		return elements.isEmpty() ? null : value(elements.get(0));
	}

	private Object value(Element e) throws ReflectiveOperationException {
		switch (e.getNodeName()) {
		case "value":
			// The text is kept untrimmed. convert trims it only for numbers and booleans.
			return e.getTextContent();
		case "ref":
			return getBean(e.getAttribute("bean"));
		case "bean":
			return create(e, null);
		case "list":
			List<Object> list = new ArrayList<Object>();
			for (Element item : children(e)) {
				list.add(value(item));
			}
			return list;
		case "map":
			Map<Object, Object> map = new LinkedHashMap<Object, Object>();
			for (Element entry : children(e)) {
				// The key is always a String. A missing key attribute gives "".
				map.put(entry.getAttribute("key"), value(entry, "value", "value-ref"));
			}
			return map;
		default:
			// For example set or props lands here. This is a RuntimeException, which the
			// constructor logs.
			throw new IllegalArgumentException("unsupported bean element " + e.getNodeName());
		}
	}

	/**
	 * Calls the one-argument setter of the property, turning a String into the int, long,
	 * boolean or double it takes.
	 */
	private static void setProperty(Object bean, String name, Object value) throws ReflectiveOperationException {
		// For example "url" gives "setUrl". An empty name throws.
		String setter = "set" + Character.toUpperCase(name.charAt(0)) + name.substring(1);
		// getMethods lists only public methods, inherited ones included, in no fixed order. With
		// overloaded setters, whichever one-argument setter is found first is used.
		for (Method m : bean.getClass().getMethods()) {
			if (m.getName().equals(setter) && m.getParameterCount() == 1) {
				m.invoke(bean, convert(value, m.getParameterTypes()[0]));
				return;
			}
		}
		throw new NoSuchMethodException(bean.getClass().getName() + "." + setter);
	}

	private static Object convert(Object value, Class<?> type) {
		// Refs, lists, maps, null, and Strings for a String or Object parameter are passed
		// unchanged.
		if (!(value instanceof String) || type.isInstance(value)) {
			return value;
		}
		String text = ((String) value).trim();
		if (type == int.class || type == Integer.class) {
			// " 42 " gives 42. Text that is not a number throws NumberFormatException.
			return Integer.valueOf(text);
		} else if (type == long.class || type == Long.class) {
			return Long.valueOf(text);
		} else if (type == boolean.class || type == Boolean.class) {
			// Any text other than "true" (ignoring case) gives false.
			return Boolean.valueOf(text);
		} else if (type == double.class || type == Double.class) {
			return Double.valueOf(text);
		}
		// Other parameter types get the String unchanged, so invoke fails unless the type accepts
		// it.
		return value;
	}

	private static List<Element> children(Element parent) {
		List<Element> result = new ArrayList<Element>();
		for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n.getNodeType() == Node.ELEMENT_NODE) {
				result.add((Element) n);
			}
		}
		return result;
	}
}
