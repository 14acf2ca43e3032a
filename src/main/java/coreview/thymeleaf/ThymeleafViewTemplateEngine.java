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
 * Thymeleaf-backed view engine. The resolver is configured once, in the constructor.
 */
public class ThymeleafViewTemplateEngine implements ViewTemplateEngine {
	public ThymeleafViewTemplateEngine(){
		// Runs before any setter, so prefix, suffix, cache and mode set later never reach the
		// resolver; only the field defaults apply.
		initializeTemplateEngine();
	}	
	
	/////////////////////////////////////////////////////////////
	//  attributes
	/////////////////////////////////////////////////////////////
	private String prefix = null;
	private String suffix = null;
	private boolean cacheable = false;	
	private String templateMode = "LEGACYHTML5";
	private String characterEncoding = "UTF-8";

	
	/////////////////////////////////////////////////////////////
	//  setter / getter
	/////////////////////////////////////////////////////////////		
	
	public void setPrefix(String prefix) {
		this.prefix = prefix;
	}	

	public void setSuffix(String suffix) {
		this.suffix = suffix;
	}	

	public void setCacheable(boolean cacheable) {
		this.cacheable = cacheable;
	}

	public void setCharacterEncoding(String characterEncoding) {
		this.characterEncoding = characterEncoding;
	}		

	public void setTemplateMode(String templateMode) {
		this.templateMode = templateMode;
	}	
	
	/**
	 * Static, so every instance shares the engine of the most recently constructed one.
	 */
	private static TemplateEngine templateEngine;

	private void initializeTemplateEngine() {
		final ServletContextTemplateResolver templateResolver = new ServletContextTemplateResolver();
		
		templateResolver.setTemplateMode( this.templateMode );
		
		if( this.prefix != null ) templateResolver.setPrefix(prefix);
		if( this.suffix != null ) templateResolver.setSuffix(suffix);		
		
		templateResolver.setCharacterEncoding(this.characterEncoding);
		templateResolver.setCacheable(cacheable);

		templateEngine = new TemplateEngine();
		templateEngine.setTemplateResolver(templateResolver);
		templateEngine.addDialect(new CoreviewDialect());
	}
	
	
	public void process(String viewPagePath, HttpServletRequest request,
			HttpServletResponse response, ServletContext servletCtx)
			throws IOException {
		
		WebContext ctx = new WebContext(request, response, servletCtx);
		// When the request carries "thymeleaf.fragment", only the matching DOM fragment of the
		// template is rendered.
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
			response.sendError(404, viewPagePath);
		}
	}	

}
