/*
 * Hands each BeanFactory call to a Spring GenericXmlApplicationContext built from the given bean
 * files, read as file system paths.
 */
package fenlevex.beans;

import org.springframework.context.support.GenericXmlApplicationContext;
import org.springframework.core.io.FileSystemResource;
import org.springframework.core.io.Resource;

/**
 * Bean factory backed by a Spring application context built from the same files.
 */
public class SpringBeanFactory implements BeanFactory {

	private final GenericXmlApplicationContext context;

	public SpringBeanFactory(String[] beanConfigPaths) {
		Resource[] resources = new Resource[beanConfigPaths.length];
		for (int i = 0; i < beanConfigPaths.length; i++) {
			resources[i] = new FileSystemResource(beanConfigPaths[i]);
		}
		// This constructor loads and refreshes the context at once, so bad definitions fail here,
		// not on first getBean.
		this.context = new GenericXmlApplicationContext(resources);
	}

	@Override
	public Object getBean(String id) {
		return context.getBean(id);
	}

	@Override
	public String[] getBeanDefinitionNames() {
		return context.getBeanDefinitionNames();
	}

	@Override
	public void close() {
		// Destroys the context's singleton beans.
		context.close();
	}
}
