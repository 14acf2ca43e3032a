/*
 * Registers the "layout" prefix with Thymeleaf and returns a set holding a new
 * LayoutElementProcessor each time the processors are requested.
 */
package coreview.thymeleaf.dialect;

import coreview.thymeleaf.dialect.processor.LayoutElementProcessor;

import java.util.HashSet;
import java.util.Set;

import org.thymeleaf.dialect.AbstractDialect;
import org.thymeleaf.processor.IProcessor;

public class CoreviewDialect  extends AbstractDialect {
	
    @Override
    public String getPrefix() {
        return "layout";
    }
    
    public Set<IProcessor> getProcessors() {
        final Set<IProcessor> processors = new HashSet<IProcessor>();
        processors.add(new LayoutElementProcessor());
		
        return processors;
    }

}
