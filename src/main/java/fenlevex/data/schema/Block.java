package fenlevex.data.schema;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;

/**
 * A group of fields on the input or output side of a BLD: &lt;block id xpath iteration&gt;.
 */
public class Block {

	private String id;
	private String xpathExpression;
	/**
	 * -1 means no iteration attribute, so an explicit iteration of 0 still counts as set.
	 */
	private int iterationNum = -1;
	private Field[] fields;

	Block(Element e) {
		id = e.getAttribute("id");
		xpathExpression = IOSchema.attribute(e, "xpath");
		String iteration = e.getAttribute("iteration");
		if (iteration.length() > 0)
			iterationNum = Integer.parseInt(iteration.trim());
		List<Field> list = new ArrayList<Field>();
		for (Element f : IOSchema.children(e, "field"))
			list.add(new Field(f));
		fields = list.toArray(new Field[list.size()]);
	}

	public String getId() {
		return id;
	}

	public Field[] getFields() {
		return fields;
	}

	/**
	 * Sum of the field sizes.
	 */
	public int getTotalFieldSize() {
		// Fields without a size attribute add 0; e.g. sizes 4, 8 and none give 12.
		int total = 0;
		for (Field f : fields)
			total += f.getSize();
		return total;
	}

	public String getXpathExpression() {
		return xpathExpression;
	}

	public boolean isIterationNumSet() {
		return iterationNum >= 0;
	}

	public int getIterationNum() {
		return iterationNum;
	}
}
