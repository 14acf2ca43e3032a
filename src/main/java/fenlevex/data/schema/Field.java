package fenlevex.data.schema;

import org.w3c.dom.Element;

/**
 * One field of a BLD block: &lt;field name type size xpath ref-block ref-bld/&gt;.
 */
public class Field {

	/** type names and their codes */
	private static final String[] TYPE_NAMES = { "string", "int", "long", "float", "double" };
	/**
	 * Matched to TYPE_NAMES by index, so both arrays must keep the same order and length.
	 */
	private static final int[] TYPE_CODES = { 10, 30, 40, 50, 60 };

	private String name;
	/**
	 * The constructor always overwrites this; an empty type attribute still gives 10 through
	 * getTypeCode.
	 */
	private int type = 10;
	private int size;
	private String xpathExpression;
	private String refBlockId;
	private String refBldId;

	Field(Element e) {
		name = e.getAttribute("name");
		type = getTypeCode(e.getAttribute("type"));
		String sizeTxt = e.getAttribute("size");
		if (sizeTxt.length() > 0)
			size = Integer.parseInt(sizeTxt.trim());
		xpathExpression = IOSchema.attribute(e, "xpath");
		refBlockId = IOSchema.attribute(e, "ref-block");
		refBldId = IOSchema.attribute(e, "ref-bld");
	}

	/**
	 * A type is a name (string, int, long, float, double) or its code (10, 30, 40, 50, 60); an
	 * empty type is a string.
	 */
	public static int getTypeCode(String typeName) {
		// Names match ignoring case and blanks, e.g. " Long " gives 40; any other text must parse
		// as an int code, else NumberFormatException.
		String t = typeName.trim().toLowerCase();
		if (t.length() == 0)
			return 10;
		for (int i = 0; i < TYPE_NAMES.length; i++) {
			if (TYPE_NAMES[i].equals(t))
				return TYPE_CODES[i];
		}
		return Integer.parseInt(t);
	}

	public String getName() {
		return name;
	}

	public int getType() {
		return type;
	}

	public int getSize() {
		return size;
	}

	public String getXpathExpression() {
		return xpathExpression;
	}

	public String getRefBlockId() {
		return refBlockId;
	}

	public String getRefBldId() {
		return refBldId;
	}
}
