/*
 * Builds and shuts down a JCS composite cache manager as a framework service, turning the string
 * map injected through setJcsConfig into JCS properties. start sets status to 1 while configuring
 * and to 2 once configure returns, and stop shuts the manager down and sets status 0. setJcsConfig
 * must be called before start, because getJcsProperties reads the map directly.
 */
package fenlevex.pool.cache.jcs;

import fenlevex.service.AbstractService;
import fenlevex.service.CoreService;

import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.apache.jcs.engine.control.CompositeCacheManager;

public class JcsCacheService extends AbstractService implements CoreService {
	
	private CompositeCacheManager ccm;
	private Map<String, String> jcsConfig;
	
	public void start() throws Exception {
        status = 1;
		Properties props = getJcsProperties();
		ccm = CompositeCacheManager.getUnconfiguredInstance();
		ccm.configure(props);
        status = 2;
	}
	
	public void stop() throws Exception {
        ccm.shutDown();
	    status = 0;
    }

	public Map<String, String> getJcsConfig() {
		return jcsConfig;
	}

	public void setJcsConfig(Map<String, String> jcsConfig) {
		this.jcsConfig = jcsConfig;
	}
	
	public Properties getJcsProperties(){
		Properties props = new Properties();
		Set<Map.Entry<String, String>> entries = jcsConfig.entrySet();
		for(Map.Entry<String, String> entry : entries){
			props.put(entry.getKey(), entry.getValue());
		}
		return props;
	}
}
