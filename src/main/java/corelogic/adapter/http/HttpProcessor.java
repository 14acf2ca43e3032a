/*
 * Calls an HTTP endpoint for one schema-described request and maps the reply into the output data
 * set. executeAll resolves URL, encoding, method and content types from properties, builds a query
 * or form string with getParameter, fills ${name} placeholders in the URL, sets headers from
 * http.header.* properties, and writes a body for POST and PUT. The reply is then stored as raw
 * text in one field, walked as JSON into output blocks, or parsed as XML and copied by
 * transDataSet. Timeouts come from the adapter given to setHttpResourceAdapter, which has to
 * happen before executeAll.
 */
package corelogic.adapter.http;

import fenlevex.data.DataSet;
import fenlevex.data.XmlDataSet;
import fenlevex.data.schema.Block;
import fenlevex.data.schema.Field;
import fenlevex.data.schema.IOSchema;
import fenlevex.data.schema.Processor;
import fenlevex.io.StreamUtil;
import fenlevex.log.Logger;
import fenlevex.util.StringUtil;
import fenlevex.util.URLUtil;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import fenlevex.xml.DocBuilder;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Enumeration;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.xpath.XPathExpressionException;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class HttpProcessor extends Processor  {
	
	private static final String LOG_ID = "<l:HttpProcessor> ";
    /**
     * Property keys read by executeAll; http.method is looked up on the processor first and then
     * on the input, the others through getProperty(name, input).
     */
    private static final String PROPERTY_NAME_HTTP_METHOD = "http.method";
    private static final String PROPERTY_NAME_HTTP_ENCODING = "http.encoding";
    private static final String PROPERTY_NAME_HTTP_URL = "http.url";
    private static final String PROPERTY_NAME_HTTP_CONTENT_TYPE = "http.content.type";
    private static final String PROPERTY_NAME_HTTP_OUTPUT_CONTENT_TYPE = "http.output.content.type";
    private static final String PROPERTY_NAME_HTTP_INPUT_CONTENT_TYPE = "http.input.content.type";
    private static final String PROPERTY_NAME_HTTP_RESPONSE_TEXT_FIELD = "http.response.text.field";
    
    /**
     * Source of the connect and read timeouts; it stays null until setHttpResourceAdapter is
     * called, and executeAll dereferences it without a check.
     */
    private HttpResourceAdapter adapter;

	
    void setHttpResourceAdapter(HttpResourceAdapter adapter) {
    	this.adapter = adapter; 
    }

    /**
     * Builds a name=value string from every input field, skipping the url field and any field used
     * as a URL placeholder, in schema block and field order.
     */
    private String getParameter(DataSet input, String enc, String httpMethod, String url) throws UnsupportedEncodingException  {

        StringBuffer result = new StringBuffer();

        // Only POST leaves values raw; GET, PUT and any other method get each value encoded with
        // enc.
        boolean urlEncode = true;
        if ("POST".equals(httpMethod)) {
            urlEncode = false;
        }

        IOSchema schema = input.getIOSchema();
        Block[] blocks = schema.getInputBlocks();
        for (int i=0; i < blocks.length; i++) {
            Field[] fields = blocks[i].getFields();
            for (int j=0; j < fields.length; j++) {
                String keyName = fields[j].getName();

                // The URL itself may travel as an input field and is never repeated as a
                // parameter.
                if ("http.url".equals(keyName))
                    continue;

                // fields bound to a ${...} placeholder in the url are not sent as parameters
                if (url.indexOf("${" + keyName + "}")>=0)
                	continue;

                if (result.length() > 0) {
                    result.append("&");
                }
                String val = input.getText(keyName);
                if (urlEncode) {
                    val = URLUtil.encode(val, enc);
                }
                result.append(keyName).append("=").append(val);
            }

        }

        return result.toString();
    }

    
	
	protected void executeAll(DataSet input, DataSet output) throws Exception {
		
        
        String enc, contentType, outContentType, inContentType, httpMethod, urlTxt, param;
           
        urlTxt = getProperty(PROPERTY_NAME_HTTP_URL, input);

        // A missing or blank URL fails before any connection is made.
        if (urlTxt == null || urlTxt.trim().length() == 0) {
            throw new IllegalArgumentException(PROPERTY_NAME_HTTP_URL + " is empty");        	
        }

        enc = getProperty(PROPERTY_NAME_HTTP_ENCODING, input);
        // An empty or absent encoding falls back to utf-8, which is then used for parameter
        // encoding, body bytes and reading the reply.
        if (enc == null || enc.length() == 0)
            enc = "utf-8";
        
        contentType = getProperty(PROPERTY_NAME_HTTP_CONTENT_TYPE, input);

        boolean isOutJson, isInJson;

        outContentType = getProperty(PROPERTY_NAME_HTTP_OUTPUT_CONTENT_TYPE, input);
        inContentType = getProperty(PROPERTY_NAME_HTTP_INPUT_CONTENT_TYPE, input);

        // contentType json switches both directions to JSON; otherwise the request body format
        // (isInJson) and reply format (isOutJson) are chosen separately, and anything but json
        // means form parameters out and XML or text back.
        if ("json".equals(contentType)) {
            isOutJson = true;
            isInJson = true;
        } else {
            isOutJson = "json".equals(outContentType);
            isInJson = "json".equals(inContentType);
        }

        // A processor property wins over the input property; a blank value falls back to GET, and
        // upper-casing uses Locale.ENGLISH so names like get do not change under locale-specific
        // case rules.
        httpMethod = getProperty(PROPERTY_NAME_HTTP_METHOD);

        if (!StringUtil.hasText(httpMethod))
        	httpMethod = input.getProperty(PROPERTY_NAME_HTTP_METHOD);
       
        if (!StringUtil.hasText(httpMethod))
        	httpMethod = "GET";
        else
        	httpMethod = httpMethod.toUpperCase(Locale.ENGLISH);

        
        String respTextFieldNm = getProperty(PROPERTY_NAME_HTTP_RESPONSE_TEXT_FIELD, input);


        // Built for every method, but used only as the query string for GET and as the body for
        // POST or PUT when the body is not JSON.
        param = getParameter(input, enc, httpMethod, urlTxt);

        if ("GET".equals(httpMethod)) {
        	String p = "?";
            if (urlTxt.indexOf("?") > 0)
            	p = "&";
            
            if (param.length() > 0) {
                urlTxt = urlTxt + p + param;
            }        	
        }        

        // replace ${name} placeholders in the url with encoded input values
        Pattern regex = Pattern.compile("\\$\\{([^}]*)\\}");
        Matcher regexMatcher = regex.matcher(urlTxt);
        while (regexMatcher.find()) {
        	String value = URLUtil.encode(input.getText(regexMatcher.group(1)),enc);
        	urlTxt = urlTxt.replace(regexMatcher.group(), value);
        }
        
        URL url = new URL(urlTxt);

    	Logger.debug.println(LOG_ID + httpMethod + " url:" + urlTxt);

        HttpURLConnection conn = (HttpURLConnection)url.openConnection();
        conn.setRequestMethod(httpMethod);
        conn.setConnectTimeout(adapter.getConnectTimeout());
        conn.setReadTimeout(adapter.getReadTimeout());

        // Every property whose key starts with http.header. becomes a request header named by the
        // rest of the key; an empty value falls back to the input field of that name, so
        // http.header.Authorization with no value sends the input's Authorization text.
        Enumeration e = getProperties().keys();

        while(e.hasMoreElements()) {
        	String propertyNm = e.nextElement().toString();
        	if (propertyNm.indexOf("http.header.") == 0) {
        		String headerNm  = propertyNm.substring("http.header.".length());
        		String headerVal = getProperty(propertyNm);
        		
        		if (!StringUtil.hasLength(headerVal))
        			headerVal = input.getText(headerNm);
        		
		        conn.setRequestProperty(headerNm, headerVal);
			    	
		    	Logger.dummy.println("http-header > "+headerNm+"="+headerVal);
		    	
        	}
        }


        try {
	        // Only POST and PUT send a body, and output must be enabled before getOutputStream is
	        // called, as HttpURLConnection requires.
	        if ("POST".equals(httpMethod) || "PUT".equals(httpMethod)) {
	            //Send the parameters in the request body
	            conn.setDoInput(true);
	            conn.setDoOutput(true);
	            conn.setUseCaches(false);
	            conn.setDefaultUseCaches(false);
	            OutputStream os = conn.getOutputStream();
	            // A JSON body replaces the parameter string entirely; with no JSON and no
	            // parameters an empty body is sent.
	            if (isInJson) {
	                String jsonTxt = input.toJSON(true);
	                Logger.dummy.print("HTTP BODY:"+jsonTxt);
	                os.write(jsonTxt.getBytes(enc));
	            } else if (StringUtil.hasText(param)){
	                os.write(param.getBytes(enc));
	            }
	            os.flush();
	        }
	
	
	        JSONObject jsonObj = null;
	        
		    // Reading the input stream is what sends the request and waits for the reply; an HTTP
		    // error status surfaces here as an IOException and leaves through the finally that
		    // disconnects.
		    InputStream is = conn.getInputStream();
		         
		    // With no output blocks the reply body is never read.
		    if (getIOSchema().getOutputBlocks().length == 0) {
		    	return;
		    }
	
	        boolean isRespTextFieldNm = StringUtil.hasText(respTextFieldNm);
	
	        // A response text field takes precedence over JSON: when both are set the body goes
	        // whole into that field and JSON parsing is skipped.
	        if (isRespTextFieldNm || isOutJson) {
	            InputStreamReader  reader = null;
	            BufferedReader breader = null;
	            try {
	            	reader = new InputStreamReader(is,enc);
	            	breader = new BufferedReader(reader);
	
	            if (isRespTextFieldNm) {
	                StringBuffer buf = new StringBuffer();
	                String inputLine;
	                // readLine drops line endings, so each line is stored with a single \n, the
	                // last one included.
	                while ((inputLine = breader.readLine()) != null) {
	                    buf.append(inputLine).append("\n");
	                }
	                output.put(respTextFieldNm, buf.toString());
	            } else if (isOutJson) {
	                StringBuffer buf = new StringBuffer();
	                String inputLine;
	                while ((inputLine = breader.readLine()) != null) {
	                    buf.append(inputLine).append("\n");
	                }
	                jsonObj = new JSONObject(buf.toString());
	            }
	            } finally {
	            	// The raw stream and both readers are closed even if reading or parsing fails.
	            	StreamUtil.closeStream(is);
	            	StreamUtil.closeStream(breader);
	            	StreamUtil.closeStream(reader);
	            }
	
	            if (isRespTextFieldNm) {
	                return;
	            }
	
	        }
	
	
	        // jsonObj is non-null only on the JSON branch, so the XML path below runs only when
	        // neither a text field nor JSON output is configured.
	        if (jsonObj != null) {
	            IOSchema schema = output.getIOSchema();
	            Block[] blocks = schema.getOutputBlocks();
	            for (Block b: blocks) {
	                // the block xpath is a dot separated path into the json object
	                String pathInfo = b.getXpathExpression();
	                // The block xpath is walked key by key; example: path data.items with reply
	                // {"data":{"items":[...]}} ends at the array. A missing key sets null and
	                // skips the block, while a non-object value stops descent and stays the
	                // result.
	                Object finalObj = jsonObj;
	                if (StringUtil.hasText(pathInfo)) {
	                    String[] items = StringUtil.split(pathInfo, ".");
	                    for (String key: items) {
	                        if (finalObj instanceof JSONObject){
	                            JSONObject jobj = (JSONObject)finalObj;
	                            try {
	                                finalObj = jobj.get(key);
	                            }catch (JSONException jsone) {
	                                finalObj = null;
	                                break;
	                            }
	                        }
	                    }
	                }
	
	                Field[] fields = b.getFields();
	                int count = 1;
	                // A block is read as an array unless its iteration count is set to exactly 1;
	                // an array block needs a JSONArray of objects, a single block a JSONObject,
	                // and any other type makes the cast throw.
	                boolean isArray = (!b.isIterationNumSet() || b.getIterationNum() != 1);
	                JSONObject item = null;
	                JSONArray jsonArray = null;
	                if (!isArray) {
	                    count = 1;
	                    item = (JSONObject)finalObj;
	                } else if (finalObj != null) {
	                    jsonArray = (JSONArray) finalObj;
	                    count = jsonArray.length();
	                }
	
	
	                // Each array element becomes row i of the output; example: elements {"id":1}
	                // and {"id":2} put id at rows 0 and 1. A null path result writes nothing.
	                for (int i=0; finalObj!= null && i < count; i++) {
	                    if (jsonArray != null) {
	                        item = (JSONObject)jsonArray.get(i);
	                    }
	                    for (Field f: fields) {
	                    	String jsonKeyNm = f.getName();
	                    	String xpathName = f.getXpathExpression();
	                    	// A field xpath, when present, names the JSON key instead of the field
	                    	// name; the value is still stored under the field name.
	                    	if (StringUtil.hasText(xpathName))
	                    		jsonKeyNm = xpathName;
	                    	
	                        // A key missing from the item leaves that field unset for this row and
	                        // moves on.
	                        try {
	                            output.put(f.getName(), item.get(jsonKeyNm),i);
	                        } catch (JSONException jsone) {
	
	                        }
	                    }
	                }
	            }
	
	
	            return;
	        }
	        
	 
	        // The still unread body is parsed as an XML document.
	        Document outDoc = DocBuilder.getDocument(is);
	        // An XML output set takes the whole document; any other set gets values copied field
	        // by field through XPath.
	        if (output instanceof XmlDataSet) {
	            XmlDataSet xmlDs = (XmlDataSet) output;
	            xmlDs.setDocument(outDoc);
	            Logger.packet.println(LOG_ID + "response\n" + xmlDs.toString());
	        } else {
	            XmlDataSet xmlDs = new XmlDataSet(outDoc);
	            xmlDs.setProperties(getProcessProperties());
	            transDataSet(xmlDs, output, output.getIOSchema());
	            Logger.packet.println(LOG_ID + "response\n" + xmlDs.toString());
	        }
        } finally {
       		// Disconnect runs on every exit, including the early returns above.
       		conn.disconnect();
        }
		
	}
	
	/**
	 * Copies XPath results into ds by row. With a block xpath, each matched node k is one row and
	 * field xpaths are evaluated relative to it; without one, each field xpath runs on the whole
	 * document and its k-th match goes to row k, so fields may end with different row counts.
	 * Fields with no xpath are skipped.
	 */
	private void transDataSet(XmlDataSet xmlDs, DataSet ds, IOSchema schema) throws XPathExpressionException {
        Block[] blocks = schema.getOutputBlocks();
        for (int i=0; i < blocks.length; i++) {
            Field[] fields = blocks[i].getFields();
            String blockXpath = blocks[i].getXpathExpression();
            if (blockXpath != null) {
            	NodeList nodeList = xmlDs.getSearchNodeList(blockXpath);
            	for (int k=0; k < nodeList.getLength(); k++) {
            		Node selNode = nodeList.item(k);
                    for (int j=0; j < fields.length; j++) {
                        Field f = fields[j];
                        String xpath = f.getXpathExpression();
                        if (xpath != null){
                            String val = xmlDs.getNodeValue(selNode, xpath);
                            ds.put(f.getName(),val,k);
                        }
                    }
            	}
            } else {
	            for (int j=0; j < fields.length; j++) {
	                Field f = fields[j];
	                String xpath = f.getXpathExpression();
	                Logger.debug.println(LOG_ID+"xpath="+xpath);
	                if (xpath != null){
	                    int dataCount = xmlDs.getCount(xpath);
	                    for (int k=0; k < dataCount; k++) {
	                        ds.put(f.getName(), xmlDs.get(xpath, k),k);
	                    }
	                }
	            }
            }

        }

	}


}
