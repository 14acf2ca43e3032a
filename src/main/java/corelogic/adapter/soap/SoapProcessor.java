/*
 * Sends an input data set to a SOAP endpoint as an HTTP POST and maps the XML response into the
 * output data set. executeAll uses an XML input data set as it is. Otherwise it builds one from
 * the schema's input XML template, with ${file:...} includes expanded by getSoapRequestText, and
 * fills it through the input blocks' field XPaths. The serialized body is wrapped in a fixed
 * envelope and posted to the endpoint named in the properties, using timeouts from the HTTP
 * resource adapter that the factory must set first. The response document either replaces an XML
 * output data set's document or is walked block by block by transDataSet and processBlock.
 */
package corelogic.adapter.soap;

import fenlevex.Configuration;
import fenlevex.CoreApplication;
import fenlevex.data.DataSet;
import fenlevex.data.ResourceException;
import fenlevex.data.XmlDataSet;
import fenlevex.data.schema.Block;
import fenlevex.data.schema.Field;
import fenlevex.data.schema.IOSchema;
import fenlevex.data.schema.Processor;
import fenlevex.io.SmartFile;
import fenlevex.log.Logger;
import fenlevex.log.SessionTracer;
import fenlevex.xml.DocBuilder;

import corelogic.adapter.http.HttpResourceAdapter;
import corelogic.spi.management.BLContextFactory;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.xml.xpath.XPathExpressionException;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Soap process item을 처리하는 클래스이다.
 */
public class SoapProcessor extends Processor {
    private final static String LOG_ID = "<l:SoapProcessor> ";
    private final static String ENDPOINT_URL_KEY_NAME = "soap.url";
    private final static String HTTP_HEADER_SOAPACTION_KEY_NAME = "soap.action";
    private final static String SOAP_TEST_MODE_KEY_NAME = "soap.test-mode";
    private final static String DEFAULT_ENCODING = "utf-8";

    private final static String SOAP_DATA_PRE_TXT = "<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\"><soapenv:Body>";
    private final static String SOAP_DATA_POST_TXT = "</soapenv:Body></soapenv:Envelope>";

    /**
     * Envelope prefix and suffix, encoded once here so that each request writes the same bytes
     * around its body.
     */
    private static byte[] soapDataPre;
    private static byte[] soapDataPost;

    static {
        try {
            soapDataPre = SOAP_DATA_PRE_TXT.getBytes(DEFAULT_ENCODING);
            soapDataPost = SOAP_DATA_POST_TXT.getBytes(DEFAULT_ENCODING);
        } catch (UnsupportedEncodingException ue) {
            Logger.warn.println(ue.getMessage());
        }
    }

    /**
     * Set by the factory through setHttpResourceAdapter and read for the connect and read
     * timeouts. It must be set before a request is sent, although test mode returns before it is
     * touched.
     */
    private HttpResourceAdapter adapter;

    void setHttpResourceAdapter(HttpResourceAdapter adapter) {
        this.adapter = adapter;
    }    
	
	/**
	 * 입력 데이터셋을 SOAP 요청으로 전송하고, 응답을 출력 데이터셋에 담는다.
	 */
	@Override
	protected void executeAll(DataSet input, DataSet output)
		throws SAXException, IOException, XPathExpressionException 
    {
        XmlDataSet inputXmlDs=null;
		if(input instanceof XmlDataSet) {
            inputXmlDs=(XmlDataSet)input;
        } else {
		    IOSchema schema=input.getIOSchema();
    		String bodyText=schema.getInputXmlText();
            String fullMsgTxt=getSoapRequestText(bodyText);

            // 입력데이터셋을 만든다.
            StringBuffer buf=new StringBuffer();
            buf.append("<?xml version='1.0' encoding='EUC-KR'?>");
            buf.append(fullMsgTxt);
            inputXmlDs=new XmlDataSet(buf);
            inputXmlDs.setProperties(getProcessProperties());
            
            Block[] blocks=schema.getInputBlocks();
            for(int i=0;i<blocks.length;i++) {
                String blockXpath=blocks[i].getXpathExpression();

                if(blockXpath!=null) {
                    // A repeating block's row count is the value count of its first field, so the
                    // block needs at least one field. For example, 3 values give three elements
                    // appended under blockXpath, and their fields are written to blockXpath[1]
                    // through [3].
                    Field firstField=blocks[i].getFields()[0];
                    int blockDataSize=input.getCount(firstField.getName());
                    for(int b=0;b<blockDataSize;b++) {
                        // Appends an empty row element first, so the 1-based index b+1 in the next
                        // XPaths addresses this row.
                        inputXmlDs.add(blockXpath,null);
                        Field[] fields=blocks[i].getFields();
                        for(int j=0;j<fields.length;j++) {
                            String xpathInfo=fields[j].getXpathExpression();
                            if(xpathInfo!=null) {
                                String keyName=fields[j].getName();
                                String val=input.getText(keyName,b);
                                inputXmlDs.add(blockXpath+"["+(b+1)+"]/"+xpathInfo,val);
                            }
                        }
                    }
                } else {
                    // A block without an XPath is not repeated: each field's single value is put
                    // directly at the field's own XPath.
                    Field[] fields=blocks[i].getFields();
                    for(int j=0;j<fields.length;j++) {
                        String xpathInfo=fields[j].getXpathExpression();
                        if(xpathInfo!=null) {
                            String keyName=fields[j].getName();
                            String val=input.getText(keyName);
                            inputXmlDs.put(xpathInfo,val);
                        }
                    }
                }
            }
        }

		// Read once here, so the request and response logging below follows the same setting.
		boolean isPacketLog=Logger.packet.isPrintMode();

		// Test mode returns after the input is built: nothing is sent and the output data set is
		// left unchanged.
		if("true".equals(getProperty(SOAP_TEST_MODE_KEY_NAME))) {
			Logger.info.println(getIOSchema().getName()+"테스트 모드로 작동");
			return;
		}

		String endpointUrl=getProperty(ENDPOINT_URL_KEY_NAME);
		String soapAction=getProperty(HTTP_HEADER_SOAPACTION_KEY_NAME);

		URL url=new URL(endpointUrl);
	    HttpURLConnection conn=(HttpURLConnection)url.openConnection();
		Logger.debug.println(LOG_ID+"invoke "+url);

		conn.setConnectTimeout(adapter.getConnectTimeout());
		conn.setReadTimeout(adapter.getReadTimeout());

		conn.setRequestMethod("POST");
		conn.setDoInput(true);
		conn.setDoOutput(true);

		conn.setUseCaches(false);
		conn.setDefaultUseCaches(false);
	
		conn.setRequestProperty("Accept", "application/soap+xml, application/dime, multipart/related, text/*");
		conn.setRequestProperty("User-Agent","fenleVex"+CoreApplication.getInstance().getMajorVersion()+"."+CoreApplication.getInstance().getMinorVersion()+" soap connector");
		conn.setRequestProperty("Content-Type","text/xml; charset="+DEFAULT_ENCODING);
		conn.setRequestProperty("Cache-Control", "no-cache");
		conn.setRequestProperty("Pragma", "no-cache");

		// The SOAPAction header is only sent when the property is set.
		if(soapAction!=null) conn.setRequestProperty("SOAPAction", soapAction);
		
		OutputStream os=conn.getOutputStream();
		// The body is sent as UTF-8 between the envelope bytes, which matches the charset declared
		// in Content-Type.
		String xmlContents=inputXmlDs.toString(false,"",true);
		os.write(soapDataPre);
		os.write(xmlContents.getBytes(DEFAULT_ENCODING));
		os.write(soapDataPost);
		
		os.flush();

		if(isPacketLog) {
			Logger.packet.println(LOG_ID+"request\n"+SOAP_DATA_PRE_TXT+xmlContents+SOAP_DATA_POST_TXT);
		}

		// With HttpURLConnection, getInputStream completes the exchange and throws IOException for
		// an HTTP error status, so a SOAP fault returned with such a status is never parsed here.
		InputStream is=conn.getInputStream();
		Document outDoc=DocBuilder.getDocument(is);
		
		//out데이터셋이 xml이면, response xml을 그대로 할당한다.
		if(output instanceof XmlDataSet) {  
			XmlDataSet xmlDs=(XmlDataSet)output;
			xmlDs.setDocument(outDoc);
			if(isPacketLog) {
				Logger.packet.println(LOG_ID+"response\n"+xmlDs.toString());
			}
		} else {
			// Output XPaths are evaluated against the full response document, envelope included.
			XmlDataSet xmlDs=new XmlDataSet(outDoc);
			if(isPacketLog) {
				Logger.packet.println(LOG_ID+"response\n"+xmlDs.toString());
			}
			xmlDs.setProperties(getProcessProperties());
			transDataSet(xmlDs,output,output.getIOSchema());
		}
	}

	/**
	 * Maps each output block against the whole response document, passing a null context node. The
	 * SessionTracer start/end pair times the mapping.
	 */
	private void transDataSet(XmlDataSet xmlDs, DataSet ds, IOSchema schema) 
		throws XPathExpressionException,ResourceException
	{
		SessionTracer tracer=SessionTracer.getInstance(this,"transDataSet");
		tracer.start();
		Block[] blocks=schema.getOutputBlocks();
		for(int i=0;i<blocks.length;i++) {
			processBlock(xmlDs,ds,schema,blocks[i],null);
		}
		tracer.end();
	}
	
	/**
	 * A null preSelNode means the lookup starts from the document itself; otherwise XPaths are
	 * relative to that node. For a block with an XPath, the k-th matched node becomes row k: plain
	 * fields store the node's value, and fields with a referenced block store a nested DataSet.
	 * Fields whose XPath is null are skipped.
	 */
	private void processBlock(XmlDataSet xmlDs,DataSet ds,IOSchema baseSchema,Block block,Node preSelNode)
		throws XPathExpressionException,ResourceException
	{
		Field[] fields=block.getFields();
		String xpath;

		String blockXpath=block.getXpathExpression();

		if(blockXpath!=null) {
			NodeList nodeList=xmlDs.getSearchNodeList(preSelNode,blockXpath);
			int sz=nodeList.getLength();
			Logger.debug.println(LOG_ID+"찾은노드 갯수:"+sz+" "+blockXpath);
			for(int k=0;k<sz;k++) {
				Node selNode=nodeList.item(k);
				for(int j=0;j<fields.length;j++) {
					Field f=fields[j];
					xpath=f.getXpathExpression();
					if(xpath==null) {
						continue;
					}
					// 블록참조가 있는 경우
					String refBlockId=f.getRefBlockId();
					if(refBlockId!=null) {
						String refBldId=f.getRefBldId();
						// The referenced block is looked up in baseSchema unless refBldId is
						// non-empty, in which case BLContextFactory supplies the schema. The
						// recursion still passes baseSchema, so nested references resolve against
						// it again.
						IOSchema refSchema=baseSchema;

						if(refBldId!=null && refBldId.length()>0) {
							refSchema=BLContextFactory.getInstance().getIOSchema(refBldId);
						}

						Block refBlock=refSchema.getBlockById(refBlockId);

						if(refBlock==null) {
							throw new ResourceException(refBlockId+" reference block not found");
						}

						NodeList childNodeList=xmlDs.getSearchNodeList(selNode,xpath);
						// Only the first node that matches is mapped. With no match, nothing is
						// stored for row k.
						if(childNodeList.getLength()>0) {
							DataSet childDs=new DataSet();
							processBlock(xmlDs,childDs,baseSchema,refBlock,childNodeList.item(0));
							ds.put(f.getName(),childDs,k);
						}
					} else {
						String val=xmlDs.getNodeValue(selNode,xpath);
						ds.put(f.getName(),val,k);
					}
				}
			}
		} else {
			// With no block XPath, every value matched by a field's XPath under preSelNode (the
			// whole document at the top level) becomes a row of that field, counted on its own per
			// field.
			for(int j=0;j<fields.length;j++) {
				Field f=fields[j];
				xpath=f.getXpathExpression();
				Logger.debug.println(LOG_ID+"xpath="+xpath);
				if(xpath!=null) {
					NodeList valNodeList=xmlDs.getSearchNodeList(preSelNode,xpath);
					int dataCount=valNodeList.getLength();
					for(int k=0;k<dataCount;k++) {
						// At the top level the k-th value is read by index through get(xpath,k).
						// Inside a node, the k-th matched node's own value is read with ".". For
						// example, an XPath matching 3 nodes fills rows 0, 1 and 2.
						ds.put(f.getName(),preSelNode==null?xmlDs.get(xpath,k):xmlDs.getNodeValue(valNodeList.item(k),"."),k);
					}
				}
			}
		}
	}

	/**
	 * Replaces each ${file:path} marker with that file's content. For example,
	 * "<a>${file:x.xml}</a>" gives sp=3; sp+7 skips the seven marker characters, so filePath is
	 * "x.xml" and the result is "<a>" + content + "</a>". An unclosed marker leaves ep at -1, and
	 * substring then throws StringIndexOutOfBoundsException.
	 */
	String getSoapRequestText(String xmlTxt) {
		// ${file:xxx/bbb.xml}에 대한 처리
		StringBuffer result=new StringBuffer();
		int preIdx=0;
		int sp=xmlTxt.indexOf("${file:");
		int ep;
		while(sp>=0) {
			ep=xmlTxt.indexOf("}",sp+6);
			String filePath=xmlTxt.substring(sp+7,ep);
			String tmpTxt=xmlTxt.substring(preIdx,sp);
			result.append(tmpTxt);

			String outXmlTxt=getOuterFileXmlText(filePath);
			result.append(outXmlTxt);				
			preIdx=ep+1;
			sp=xmlTxt.indexOf("${file:",ep);
		}

		// After the loop sp is always negative, so this appends the rest of the text from preIdx
		// to the end.
		if(sp<0) sp=xmlTxt.length();						
		String tmpTxt=xmlTxt.substring(preIdx,sp);
		result.append(tmpTxt);

		return result.toString();
	}
	
	private String getOuterFileXmlText(String path) {
		// The path is appended to the configuration directory path with no separator added. A
		// missing file expands to an empty string.
		SmartFile sf=new SmartFile(Configuration.getInstance().getConfigDirPath()+path);
		if(sf.exists()) return sf.getContent();
		return "";
	}	
}
