/*
 * Shared as one static instance. getIOSchema caches parsed schemas by BLD name in a concurrent
 * map, getResourceAdapter looks adapters up in the management bean, and createProcessor combines
 * the two to give each execution a ready processor.
 */
package corelogic.spi.management;

import fenlevex.CoreApplication;
import fenlevex.data.ResourceException;
import fenlevex.data.schema.IOSchema;
import fenlevex.data.schema.Processor;

import corelogic.spi.adapter.ResourceAdapter;

import java.io.File;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Loads BLDs from BLD_ROOT_DIRECTORY/&lt;name&gt;.xml, keeping each until its file changes, and
 * builds their processors through the adapters registered with "corelogic.adapterService".
 */
public class BLContextFactory {

	private static final BLContextFactory instance = new BLContextFactory();

	private Map<String, IOSchema> schemaCache = new ConcurrentHashMap<String, IOSchema>();

	public static BLContextFactory getInstance() {
		return instance;
	}

	public IOSchema getIOSchema(String bldId) throws ResourceException {
		String root = CoreApplication.getInstance().getAttributeText(CoreApplication.BLD_ROOT_DIRECTORY);
		File f = new File(root, bldId + ".xml");
		// Checked before the cache, so a BLD whose file is gone fails even if it was loaded
		// before. Root /app/bld and id acct/list give /app/bld/acct/list.xml.
		if (!f.isFile())
			throw new ResourceException("BLD not found: " + bldId + " (" + f.getPath() + ")");
		IOSchema schema = schemaCache.get(bldId);
		// Any change of the modification time, earlier or later, reparses the file and replaces
		// the cached entry.
		if (schema == null || schema.getLastModified() != f.lastModified()) {
			schema = new IOSchema(bldId, f);
			schemaCache.put(bldId, schema);
		}
		return schema;
	}

	public ResourceAdapter getResourceAdapter(String adapterName) throws ResourceException {
		AdapterManagementService svc = (AdapterManagementService) CoreApplication.getInstance()
				.getBean("corelogic.adapterService");
		ResourceAdapter ra = svc.getResourceAdapter(adapterName);
		if (ra == null)
			throw new ResourceException("resource adapter not registered: " + adapterName);
		return ra;
	}

	public Processor createProcessor(IOSchema schema) throws ResourceException {
		ResourceAdapter ra = getResourceAdapter(schema.getAdapterName());
		try {
			Processor p = null;
			if (schema.getProcessorClassName() != null)
				p = (Processor) Class.forName(schema.getProcessorClassName()).getDeclaredConstructor().newInstance();
			// The factory may keep the instance made from the schema's class or replace it; the
			// jdbc factory keeps it when it is not null and otherwise makes a JdbcProcessor.
			p = ra.getProcessorFactory().createProcessor(new IOSchemaContext(ra), p);
			p.setIOSchema(schema);
			// Each BLD property is copied onto the processor, which is how JdbcProcessor finds its
			// sql.<id> statements.
			for (String key : schema.getProperties().stringPropertyNames())
				p.setProperty(key, schema.getProperties().getProperty(key));
			return p;
		} catch (ResourceException re) {
			throw re;
		} catch (Exception e) {
			throw new ResourceException(e);
		}
	}
}
