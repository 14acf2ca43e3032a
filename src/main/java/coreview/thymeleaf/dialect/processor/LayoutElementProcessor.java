/*
 * Replaces each layout:element tag in a Thymeleaf DOM with the content of a named WebElement
 * fetched from the ElementManagerService bean. processElement copies the tag's name, properties
 * and autodevicepostfix attributes into instance fields, then prints the element, with its
 * required elements first, into a StringWriter whose text takes the tag's place. When the request
 * has "ElementGroupTag", it instead appends each typed content to buffers held in the request.
 * Request attributes under "we:webElmnt:" plus the element name mark what has already been
 * emitted, so each element is output at most once per request.
 */
package coreview.thymeleaf.dialect.processor;

import fenlevex.CoreApplication;
import fenlevex.log.Logger;
import fenlevex.util.CollectionFactory;
import fenlevex.util.StringUtil;

import coreview.layout.LayoutManager;
import coreview.layout.element.ElementInfo;
import coreview.layout.element.ElementManagerService;
import coreview.layout.element.WebElement;
import coreview.layout.element.compress.CompressContent;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.jsp.PageContext;

import org.thymeleaf.Arguments;
import org.thymeleaf.context.WebContext;
import org.thymeleaf.dom.Attribute;
import org.thymeleaf.dom.Element;
import org.thymeleaf.dom.Macro;
import org.thymeleaf.dom.NestableNode;
import org.thymeleaf.processor.ProcessorResult;
import org.thymeleaf.processor.element.AbstractElementProcessor;

public class LayoutElementProcessor extends AbstractElementProcessor {

	@SuppressWarnings({ "unchecked", "rawtypes" })
	private static final long serialVersionUID = -4429771765373127738L;
	
	/**
	 * With the "we:" prefix added by setAttribute, an element named "header" is marked under
	 * "we:webElmnt:header".
	 */
	private static final String ELEMENT_ID = "webElmnt:";
	/**
	 * Request attribute key for the map from type to StringBuffer; it also starts every compress
	 * id.
	 */
	static final String ELEMENT_TYPE_PREFIX = "webElmntTypPre:";
	
	/**
	 * Request and settings are instance fields, and one processor instance is held by the dialect,
	 * so processElement is synchronized. Each element sets its own properties, and the device
	 * manager from its own autoDevicePostfix.
	 */
	private HttpServletRequest request;

	public LayoutElementProcessor() {
		super("element");
	}

	public String getPrefix() {
		return "layout";
	}
	
	/**
	 * Returns null for a missing attribute; setProperties ignores a null, while setName stores it.
	 */
	private String getAttributeText(Map<String, Attribute> attrMap, String keyName) {
		Attribute attribute = attrMap.get(keyName);
		if (attribute != null) {
			return attribute.getValue();
		}
		return null;
	}
	
	@Override
	protected synchronized ProcessorResult processElement(Arguments arguments, Element element) {
		WebContext ctx = (WebContext)arguments.getContext();
		// Must be set first, because every helper below reads the request from this field.
		request = ctx.getHttpServletRequest();
		
		StringWriter sw = new StringWriter();
		PrintWriter pw = new PrintWriter(sw);
		
		Map<String, Attribute> attrMap = element.getAttributeMap();
		
		this.setName(getAttributeText(attrMap, "name"));
		// Cleared before parsing so that properties from an earlier tag do not leak into this one;
		// layoutManager is reset for the same reason.
		propertiesMap.clear();
        this.setProperties(getAttributeText(attrMap, "properties"));
		layoutManager = null;
		// Only the exact text "true" turns on the device suffix; "TRUE" or "yes" leave it off.
		if ("true".equals(getAttributeText(attrMap, "autodevicepostfix"))) {
			layoutManager = LayoutManager.getInstance();
		}
		
		ElementManagerService svc = (ElementManagerService)CoreApplication.getInstance().getBean("coreview.ElementManagerService");
		
		String deviceName = "";
		
		if (layoutManager != null) deviceName = "."+layoutManager.getDeviceName(request);

		// A null result (name missing or unknown) prints nothing, and the node is removed.
		WebElement e = this.getWebElement(this.name,svc);
		String keyName = e == null ? null : e.getName();

		// Looks up "we:" plus the element name (for a null element, "we:null"); when it is set,
		// the method returns with the tag left in the DOM.
		if (this.getAttribute(keyName) != null) return ProcessorResult.OK;
		
		
		// In store mode nothing is written to sw, so the tag is replaced by an empty macro.
		if( request.getAttribute("ElementGroupTag") == null ){
			this.printWebElement(pw, svc, e );
		}else{
			try {
				this.storeWebElement(svc, e );
			}catch(NullPointerException npe){
				Logger.err.println("<ElementTag> : NullPointerException "+name);
                // The failure is logged with the tag's name and then rethrown as a new
                // NullPointerException that carries only the original message.
                throw new NullPointerException(npe.getMessage());
			}
		}
		
		NestableNode parent = element.getParent();
		
		// The text is inserted as a Macro, so Thymeleaf outputs it as-is without parsing it. It
		// must be inserted before the tag is removed, because insertBefore needs the tag as a
		// reference point.
		Macro macro = new Macro(sw.toString());
		parent.insertBefore(element, macro);
		parent.removeChild(element);
		return ProcessorResult.OK;

	}

	@Override
	public int getPrecedence() {
		return 0;
	}
	
	
	
	
	
	/* ElementBaseTag.java 내용 적용 */
	private LayoutManager layoutManager = null;
	private Map<String,String> propertiesMap = CollectionFactory.getDefaultMap();
	private String name;

	public void setName(String name) {
		this.name = name;
	}
	
	/**
	 * Example: "a: 1; b :x:y;;c" gives a=" 1" and b="x:y", and skips the empty item and "c", which
	 * has no ':'. Repeated keys keep the last value.
	 */
	public void setProperties(String propertiesTxt){
		if (propertiesTxt == null) return;
		String[] items = StringUtil.split(propertiesTxt, ";");
		for( String item : items ){
			if( StringUtil.hasText(item) && item.indexOf(":") > -1 ){
				String[] keyVal = item.split(":", 2);
				propertiesMap.put( keyVal[0].trim(), keyVal[1] );
			}
			
		}
	}
	
	/**
	 * 클라이언트의 요청과 연관된 디바이스를 인식하여 자동으로 접미사(device명칭)를 부여, 변화에 유연한 대처가 가능함.
	 * 
	 * @param isEnable
	 * @see coreview.layout.LayoutManager#getDeviceName(HttpServletRequest)
	 */
	public void setAutoDevicePostfix( boolean isEnable ){
		// false leaves the current manager unchanged; processElement sets the field again for
		// every tag anyway.
		if( isEnable ) this.layoutManager = LayoutManager.getInstance();
	}
	
	
	/**
	 * With properties {title=Home}, "<h1>${title}</h1>" becomes "<h1>Home</h1>"; placeholders
	 * without a matching key stay as written.
	 */
	private String transform(String text) {
		Iterator<String> keys = propertiesMap.keySet().iterator();
		while( keys.hasNext() ){
			String key = keys.next();
			String val = propertiesMap.get(key);
			text = StringUtil.replaceStr(text, "${"+key+"}", val);
		}
		return text;
	}
	
	public static String getElementTypeId( String type ){ return ELEMENT_TYPE_PREFIX + type; }
	public static String getElementTypeCompressId( String type ){ return ELEMENT_TYPE_PREFIX + type + " : comp"; }
	
	/**
	 * Creates the map and the buffer lazily and returns the same buffer on later calls, so content
	 * for one type builds up across all tags in the request.
	 */
	static StringBuffer getElementTypeStringBuffer(HttpServletRequest ctx, String type){
		Map<String,StringBuffer> map =  (Map)ctx.getAttribute(ELEMENT_TYPE_PREFIX);
		if( map == null ){
			map = new HashMap<String,StringBuffer>();
			ctx.setAttribute(ELEMENT_TYPE_PREFIX, map);
		}
		
		StringBuffer buf = map.get(type);
		if( buf == null ){
			buf = new StringBuffer();
			map.put( type, buf );
		}
		return buf;
	}
	
	static void clearElementTypeStringBuffer(PageContext ctx){
		ctx.removeAttribute( ELEMENT_TYPE_PREFIX );
	}
	
	/**
	 * Besides buffering, css and js content is passed to a CompressContent kept in the request
	 * (for example under "webElmntTypPre:css : comp") when "ElementCompress" is set.
	 */
	@SuppressWarnings({ "unchecked" })
	private void storeTypeElementContent( String type, String content ){
		StringBuffer buf = getElementTypeStringBuffer( request, type );
		buf.append( content );
		
		/* ElementTag와의 연동  */
		if( request.getAttribute("ElementCompress") != null 
				&& ( "css".equals(type) || "js".equals(type) ) ){
			String compressId = LayoutElementProcessor.getElementTypeCompressId(type);

			CompressContent compContent = (CompressContent)request.getAttribute( compressId );
			if( compContent == null ){
				compContent = new CompressContent(type);
				request.setAttribute( compressId, compContent );
			}
			compContent.setTagInfo(content);
		}
	}
	
	private void setAttribute(String id, Object obj) {
		request.setAttribute( "we:" + id, obj );
	}
	
	private Object getAttribute(String id) {
		return request.getAttribute( "we:" + id );
	}
	
	
	/**
	 * Requirements are looked up through getWebElement with the current layoutManager, so they get
	 * the same device suffix as the main element.
	 */
	private void printWebElement(PrintWriter writer, ElementManagerService svc, WebElement e) {
		if( e == null ) return;
		
		for( String requireName : e.getRequireElementNameArray() ){
			
			if( getAttribute( ELEMENT_ID + requireName ) == null ){
				WebElement requiredElement = getWebElement( requireName, svc);
				printWebElement( writer, svc, requiredElement );
			}
		}
		

		try {
			if (getAttribute(ELEMENT_ID + e.getName()) == null) {
				String content = e.getContent();
				/* request 속성값을 변경 */
				if( content.indexOf("{") > -1 ){
					// {name} is a request attribute; ${name} is a property, left to transform.
					Pattern pattern = Pattern.compile("(?<!\\$)(\\{(.*?)\\})", Pattern.CASE_INSENSITIVE);
					Matcher matcher = pattern.matcher(content);
					
					while( matcher.find() ){
						String dynamicName = (String)request.getAttribute(matcher.group(2));
						if( dynamicName == null ){
							throw new IOException("REQUEST\uc5d0 [" + matcher.group(2) + "]\uc18d\uc131\uc758 \uac12\uc774 \uc124\uc815\ub418\uc9c0 \uc54a\uc558\uc2b5\ub2c8\ub2e4." );
						}
						// With request attribute ctx="app", "/{ctx}/x" becomes "/app/x"; replace
						// swaps every copy of the matched text. A missing attribute throws, which
						// is caught below: nothing is written for the element and it stays
						// unmarked.
						content = content.replace(matcher.group(1), dynamicName );
					}
					
					/* page에 적용된 파일에서 추출하여 파일의 md5 값이 있다면 */
					Map<String,ElementInfo> eiMap = e.getElementInfoMap();
					
					// A src or href path found in the element's info map gets "?s=" and its md5
					// appended, so "/js/a.js" with md5 abc becomes "/js/a.js?s=abc".
					pattern = Pattern.compile("((src|href)=\"(.*?)\")", Pattern.CASE_INSENSITIVE);
					matcher = pattern.matcher(content);
					
					while( matcher.find() ){
						ElementInfo ei = eiMap.get( matcher.group(3) );
						if( ei != null ){
							content = content.replace( matcher.group(3), matcher.group(3) + "?s=" + ei.getMd5() );
						}
					}
					
				}
				
				// Properties are applied last, after the request and md5 substitutions, and the
				// element is marked only once it has been written.
				writer.print( this.transform(content) );
				setAttribute(ELEMENT_ID + e.getName(), e);
			}
		} catch (IOException ioe) {
			ioe.printStackTrace();
		}
	}

	
	private void storeWebElement(ElementManagerService svc, WebElement e) {
		if( e == null ) return;

		// The element is skipped when it is already marked, so it is buffered at most once per
		// request even if several tags name it.
		if( getAttribute( ELEMENT_ID + e.getName() ) != null ){
			return;
		}
		 
		for( String requireName : e.getRequireElementNameArray() ){
			
			if( getAttribute( ELEMENT_ID + requireName ) == null ){
				WebElement requiredElement = getWebElement( requireName, svc);
				storeWebElement( svc, requiredElement );
			}
		}
		
		Iterator<String> keys = e.getKeyIterator();
		
		while (keys.hasNext()) {
			String typeName = keys.next();
			String content = e.getTypeContent(typeName);
			
			content = this.transform(content); 
			storeTypeElementContent( typeName, content );
		}
		
		// The mark is set only after the requirements and every typed content have been stored.
		setAttribute(ELEMENT_ID + e.getName(), e);
	}
	
	
	
	/**
	 * nameTag 속성에 설정되어 있는 명칭에 현재 접속된 디바이스 명칭을 붙여서 해당 Element를 검색, 존재하지 않더라도 요청이 실패하지 않도록 처리함.
	 * 
	 * @param baseName
	 * @param svc
	 * @return
	 */
	private WebElement getWebElement(String baseName, ElementManagerService svc) {
		// With device "mobile", "header" is looked up as "header.mobile" first, then as "header"
		// when that lookup returns null or an element without a name.
		String fullName = baseName;
		if( layoutManager != null ){
			fullName =  baseName + "." + layoutManager.getDeviceName(request);
		}
		WebElement e = svc.getWebElement( fullName );
		if (e == null || StringUtil.hasLength(e.getName()) == false) {
			e = svc.getWebElement( baseName );
		}
		return e;
	}

	
}
