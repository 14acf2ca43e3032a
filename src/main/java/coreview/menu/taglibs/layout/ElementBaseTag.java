package coreview.menu.taglibs.layout;

import fenlevex.util.CollectionFactory;
import fenlevex.util.StringUtil;

import coreview.layout.LayoutManager;
import coreview.layout.element.ElementInfo;
import coreview.layout.element.ElementManagerService;
import coreview.layout.element.WebElement;
import coreview.layout.element.compress.CompressContent;

import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.ServletRequest;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.PageContext;
import javax.servlet.jsp.tagext.BodyTagSupport;

/**
 * Base for layout element tags: each element is written or buffered at most once per request, with
 * the elements it requires emitted first.
 */
@SuppressWarnings({"rawtypes"})
public class ElementBaseTag extends BodyTagSupport {
	// Request attribute key prefix marking an element as already emitted; it is stored under "we:"
	// + this prefix + element name.
	static final String ELEMENT_ID = "webElmnt:";
	static final String ELEMENT_TYPE_PREFIX = "webElmntTypPre:";
	
	/* layoutManager는 nameTag에 디바이스 명칭이 표함되어 있지 않으면 해당 필드를 반드시 세팅하여야 함  */
	LayoutManager layoutManager = null;
	// Filled by setProperties and applied by transform as ${key} substitutions on every emitted
	// piece of content.
	Map<String,String> propertiesMap = CollectionFactory.getDefaultMap();
	
	
	// Parses "key:value;key:value". Empty items and items without ':' are skipped, keys are trimmed,
	// values are not and keep any further ':'. A null argument is not guarded here.
	public void setProperties(String propertiesTxt){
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
		if( isEnable ) this.layoutManager = LayoutManager.getInstance();
	}
	
	// Replaces every ${key} with its value, e.g. with color:red, "a ${color} b" becomes "a red b".
	// Keys are applied in map order, so a value holding another ${...} may or may not be expanded.
	String transform(String text){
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
	
	// Per-page buffers keyed by type (such as css or js), created on first use so that several
	// tags append to the same buffer.
	static StringBuffer getElementTypeStringBuffer(PageContext ctx, String type){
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
	
	// Appends content to the type buffer. When the page has "ElementCompress" set, css and js
	// content is also handed to one CompressContent per type, kept under the ":comp" id.
	@SuppressWarnings({ "unchecked" })
	private void storeTypeElementContent( String type, String content ){
		StringBuffer buf = getElementTypeStringBuffer( pageContext, type );
		buf.append( content );
		
		/* ElementTag와의 연동  */
		if( pageContext.getAttribute("ElementCompress") != null 
				&& ( "css".equals(type) || "js".equals(type) ) ){
			String compressId = ElementBaseTag.getElementTypeCompressId(type);

			CompressContent compContent = (CompressContent)pageContext.getAttribute( compressId );
			if( compContent == null ){
				compContent = new CompressContent(type);
				pageContext.setAttribute( compressId, compContent );
			}
			compContent.setTagInfo(content);
		}
	}
	
	void setAttribute(String id, Object obj) {
		pageContext.getRequest().setAttribute( "we:" + id, obj );
	}
	
	Object getAttribute(String id) {
		return pageContext.getRequest().getAttribute( "we:" + id );
	}
	
	
	// Required elements are printed first, recursively, and each is skipped once it is marked; an
	// unknown one (null) is left out. A require cycle recurses before any mark is set, so it does
	// not end.
	void printWebElement(JspWriter writer, ElementManagerService svc, WebElement e) {
		if( e == null ) return;
		
		for( String requireName : e.getRequireElementNameArray() ){
			
			if( getAttribute( ELEMENT_ID + requireName ) == null ){
				WebElement requiredElement = getWebElement( requireName, svc, false);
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
					
					ServletRequest servletRequest = pageContext.getRequest();
					while( matcher.find() ){
						String dynamicName = (String)servletRequest.getAttribute(matcher.group(2));
						if( dynamicName == null ){
							throw new IOException("REQUEST\uc5d0 [" + matcher.group(2) + "]\uc18d\uc131\uc758 \uac12\uc774 \uc124\uc815\ub418\uc9c0 \uc54a\uc558\uc2b5\ub2c8\ub2e4." );
						}
						content = content.replace(matcher.group(1), dynamicName );
					}
					
					/* page에 적용된 파일에서 추출하여 파일의 md5 값이 있다면 */
					Map<String,ElementInfo> eiMap = e.getElementInfoMap();
					
					// A src or href value listed in the element info map gets "?s=" plus its md5
					// appended. This runs only when the content held a '{'.
					pattern = Pattern.compile("((src|href)=\"(.*?)\")", Pattern.CASE_INSENSITIVE);
					matcher = pattern.matcher(content);
					
					while( matcher.find() ){
						ElementInfo ei = eiMap.get( matcher.group(3) );
						if( ei != null ){
							content = content.replace( matcher.group(3), matcher.group(3) + "?s=" + ei.getMd5() );
						}
					}
					
				}
				
				writer.print( this.transform(content) );
				// The mark is set only after a successful print, so a failed element can be tried
				// again later in the same request.
				setAttribute(ELEMENT_ID + e.getName(), e);
			}
		} catch (IOException ioe) {
			ioe.printStackTrace();
		}
	}

	
	// Instead of printing, appends each typed content to the page buffers, requirements first, and
	// marks the element once done. An unknown element (null) is left out.
	void storeWebElement(ElementManagerService svc, WebElement e) {
		if( e == null ) return;

		if( getAttribute( ELEMENT_ID + e.getName() ) != null ){
			return;
		}
		 
		for( String requireName : e.getRequireElementNameArray() ){
			
			if( getAttribute( ELEMENT_ID + requireName ) == null ){
				WebElement requiredElement = getWebElement( requireName, svc, false);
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
		
		setAttribute(ELEMENT_ID + e.getName(), e);
	}
	
	
	
	/**
	 * nameTag 속성에 설정되어 있는 명칭에 현재 접속된 디바이스 명칭을 붙여서 해당 Element를 검색, 존재하지 않더라도 요청이 실패하지 않도록 처리함.
	 * 
	 * @param baseName
	 * @param svc
	 * @return
	 */
	WebElement getWebElement(String baseName, ElementManagerService svc, boolean forceDevicePostfix) {
		LayoutManager layoutManager = this.layoutManager;
		/* Device명칭을 붙여서 검색하는 옵션이 활성화 되었거나 접미사가 포함되어 있는 경우 */
		if( forceDevicePostfix ) layoutManager =  LayoutManager.getInstance();
		
		
		// A leading '#' drops the mark and turns off the device suffix, even when
		// forceDevicePostfix is set.
		if( baseName.indexOf("#") == 0 ){
			baseName = baseName.substring(1);
			layoutManager = null;
		}
		
		String fullName = baseName;
		if( layoutManager != null ){
			String deviceName = layoutManager.getDeviceName( (HttpServletRequest) pageContext.getRequest() );
			// For example, base "menu" with device "mobile" looks up "menu.mobile" first.
			fullName =  baseName + "." + deviceName;
		}
		WebElement e = svc.getWebElement( fullName );
		// Falls back to the plain base name when the device-specific element is missing or has no
		// name. The result may still be null.
		if (e == null || StringUtil.hasLength(e.getName()) == false) {
			e = svc.getWebElement( baseName );
		}
		return e;
	}
	
}
