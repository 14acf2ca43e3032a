/*
 * Renders a view path with a Thymeleaf TemplateEngine straight into the response writer, with
 * CoreviewDialect registered so layout tags are expanded. The constructor and every setter call
 * initializeTemplateEngine, which builds a new resolver and engine from all the current field
 * values, so the engine in use always matches the latest settings, whatever order the setters run
 * in. process wraps the servlet request, response and context in a WebContext and renders either
 * the whole template or only the fragment named by the request attribute "thymeleaf.fragment".
 */
package coreview.thymeleaf;

import fenlevex.http.ViewTemplateEngine;

import coreview.thymeleaf.dialect.CoreviewDialect;

import java.io.IOException;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.thymeleaf.TemplateEngine;
import org.thymeleaf.context.WebContext;
import org.thymeleaf.standard.fragment.StandardDOMSelectorFragmentSpec;
import org.thymeleaf.templateresolver.ServletContextTemplateResolver;

/**
 * Thymeleaf-backed view engine. The resolver is built in the constructor and again by each setter.
 */
public class ThymeleafViewTemplateEngine implements ViewTemplateEngine {
	public ThymeleafViewTemplateEngine(){
		// Builds with the field defaults; each setter builds the engine again with its value.
		initializeTemplateEngine();
	}	
	
	/////////////////////////////////////////////////////////////
	//  attributes
	/////////////////////////////////////////////////////////////
	private String prefix = null;
	private String suffix = null;
	private boolean cacheable = false;	
	/**
	 * Passed to the resolver unchanged, so it must be a template mode name that this Thymeleaf
	 * version accepts.
	 */
	private String templateMode = "LEGACYHTML5";
	private String characterEncoding = "UTF-8";

	
	/////////////////////////////////////////////////////////////
	//  setter / getter
	/////////////////////////////////////////////////////////////		
	
	public void setPrefix(String prefix) {
		this.prefix = prefix;
		initializeTemplateEngine();
	}	

	public void setSuffix(String suffix) {
		this.suffix = suffix;
		initializeTemplateEngine();
	}	

	public void setCacheable(boolean cacheable) {
		this.cacheable = cacheable;
		initializeTemplateEngine();
	}

	public void setCharacterEncoding(String characterEncoding) {
		this.characterEncoding = characterEncoding;
		initializeTemplateEngine();
	}		

	public void setTemplateMode(String templateMode) {
		this.templateMode = templateMode;
		initializeTemplateEngine();
	}	
	
	/**
	 * Each instance has its own engine, built with its own settings.
	 */
	private TemplateEngine templateEngine;

	/**
	 * Replaces the engine field on each call, so a process call made between two setter calls uses
	 * the engine built from the settings in place at that moment.
	 */
	private void initializeTemplateEngine() {
		final ServletContextTemplateResolver templateResolver = new ServletContextTemplateResolver();
		
		templateResolver.setTemplateMode( this.templateMode );
		
		// When prefix or suffix is null, the resolver keeps its own default instead of being given
		// null.
		if( this.prefix != null ) templateResolver.setPrefix(prefix);
		if( this.suffix != null ) templateResolver.setSuffix(suffix);		
		
		templateResolver.setCharacterEncoding(this.characterEncoding);
		templateResolver.setCacheable(cacheable);

		templateEngine = new TemplateEngine();
		templateEngine.setTemplateResolver(templateResolver);
		// Without this dialect, layout:element tags would be left untouched in the output.
		templateEngine.addDialect(new CoreviewDialect());
	}
	
	
	public void process(String viewPagePath, HttpServletRequest request,
			HttpServletResponse response, ServletContext servletCtx)
			throws IOException {
		
		WebContext ctx = new WebContext(request, response, servletCtx);
		// When a fragment id is set, only the part of the template that this DOM selector matches
		// is written; otherwise the whole page is written.
		String fragmentId = (String)request.getAttribute("thymeleaf.fragment");
		
		try {
			if( fragmentId != null ){
				StandardDOMSelectorFragmentSpec spec = new StandardDOMSelectorFragmentSpec( fragmentId );
				templateEngine.process(viewPagePath, ctx, spec, response.getWriter());

			}else {
				templateEngine.process(viewPagePath, ctx,
						response.getWriter());
			}
		} catch (NoSuchMethodError err) {
			// Only a NoSuchMethodError becomes a 404, with the view path as its message; any other
			// exception or error goes to the caller.
			response.sendError(HttpServletResponse.SC_NOT_FOUND, viewPagePath);
		}
	}	

}
