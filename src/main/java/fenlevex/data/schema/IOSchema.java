package fenlevex.data.schema;

import fenlevex.data.ResourceException;
import fenlevex.xml.DocBuilder;

import corelogic.spi.management.BLContextFactory;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * A parsed BLD: &lt;transaction adapter processor&gt; with its properties, input and output blocks
 * and the input-xml request template.
 */
public class IOSchema {

	private String name;
	private String adapterName;
	private String processorClassName;
	private Properties properties = new Properties();
	private Block[] inputBlocks;
	private Block[] outputBlocks;
	private String inputXmlText;
	private long lastModified;

	/**
	 * Any parse or I/O failure of the file comes out as ResourceException, with the original as
	 * cause.
	 */
	public IOSchema(String name, File bldFile) throws ResourceException {
		this.name = name;
		this.lastModified = bldFile.lastModified();
		Element root;
		try {
			root = DocBuilder.getDocument(bldFile).getDocumentElement();
		} catch (Exception e) {
			throw new ResourceException(e);
		}
		// An absent adapter attribute gives "" here, not null, unlike processor, which goes
		// through attribute().
		adapterName = root.getAttribute("adapter");
		processorClassName = attribute(root, "processor");
		// A repeated property name keeps its last value.
		for (Element p : children(root, "property"))
			properties.setProperty(p.getAttribute("name"), p.getAttribute("value"));
		// Blocks of every <input> (or <output>) element are joined in document order; with none
		// the array is empty, not null.
		inputBlocks = blocks(root, "input");
		outputBlocks = blocks(root, "output");
		List<Element> xml = children(root, "input-xml");
		// Only the first <input-xml> counts; without one getInputXmlText returns null.
		if (xml.size() > 0)
			inputXmlText = xml.get(0).getTextContent().trim();
	}

	private static Block[] blocks(Element root, String side) {
		List<Block> list = new ArrayList<Block>();
		for (Element io : children(root, side)) {
			for (Element b : children(io, "block"))
				list.add(new Block(b));
		}
		return list.toArray(new Block[list.size()]);
	}

	/**
	 * Direct children only; elements nested deeper are not returned.
	 */
	static List<Element> children(Element parent, String tagName) {
		List<Element> list = new ArrayList<Element>();
		for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n.getNodeType() == Node.ELEMENT_NODE && tagName.equals(n.getNodeName()))
				list.add((Element) n);
		}
		return list;
	}

	/**
	 * @return the attribute's value, or null when it is absent or empty
	 */
	static String attribute(Element e, String name) {
		String val = e.getAttribute(name);
		return val.length() == 0 ? null : val;
	}

	/**
	 * Builds a new processor for one execution through the adapter named by the BLD; the BLD's
	 * processor class, when named, is the instance the adapter's factory starts from.
	 */
	public Processor createProcessor() throws ResourceException {
		return BLContextFactory.getInstance().createProcessor(this);
	}

	public String getName() {
		return name;
	}

	public String getAdapterName() {
		return adapterName;
	}

	public String getProcessorClassName() {
		return processorClassName;
	}

	public Properties getProperties() {
		return properties;
	}

	public long getLastModified() {
		return lastModified;
	}

	public Block[] getInputBlocks() {
		return inputBlocks;
	}

	public Block[] getOutputBlocks() {
		return outputBlocks;
	}

	/**
	 * Every output field, block after block.
	 */
	public Field[] getOutputFieldArray() {
		List<Field> list = new ArrayList<Field>();
		for (Block b : outputBlocks) {
			for (Field f : b.getFields())
				list.add(f);
		}
		return list.toArray(new Field[list.size()]);
	}

	public String getInputXmlText() {
		return inputXmlText;
	}

	/**
	 * @return the input or output block of that id, or null
	 */
	public Block getBlockById(String id) {
		// Input blocks are searched first, so an id used on both sides finds the input block. A
		// null id throws NullPointerException.
		for (Block[] blocks : new Block[][] { inputBlocks, outputBlocks }) {
			for (Block b : blocks) {
				if (id.equals(b.getId()))
					return b;
			}
		}
		return null;
	}
}
