/*
 * Loads an XML configuration file into a process-wide singleton and copies each
 * /config/properties/property into the CoreApplication attributes, after optional decryption,
 * reflective method calls and command output. It then reads an optional external properties file
 * and the /config/include files. init replaces the singleton, and close clears it; getInstance and
 * lookup throw ConfigurationException until init has run. As a Selector, runSelectJob compares the
 * summed modification times of the loaded files with the sum saved at load and reloads when they
 * differ. lookup caches one XmlConfig per prefix, and getChildString and getConfigObject query the
 * loaded XML directly.
 */
package fenlevex;

import fenlevex.data.XmlDataSet;
import fenlevex.io.StreamUtil;
import fenlevex.log.Logger;
import fenlevex.pool.Selector;
import fenlevex.service.event.EventObject;
import fenlevex.util.ReflectUtil;
import fenlevex.util.SecurityUtil;
import fenlevex.util.StringUtil;
import fenlevex.xml.XmlConfig;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 *  Configuration Service
 */

public final class Configuration implements Selector
{
    /**
     * Put in front of the caller's path in getChildString and getConfigObject, so a prefix such as
     * "/db" searches "/config/db".
     */
    private static final String ROOT_ELEMENT = "/config";

    private String configDirPath;
    private String configFilePath;
    private XmlDataSet xds;
    /**
     * Holds one Config per lookup prefix; load empties it, so later lookups build new XmlConfig
     * objects over the reloaded XML.
     */
    private Map<String, Config> configMap = new ConcurrentHashMap<String, Config>();
    /**
     * Wall-clock time in milliseconds at the end of the most recent successful load.
     */
    private long configLoadTime;
    /**
     * Sum of lastModified over configFileList, taken at the end of load and compared by
     * runSelectJob to detect a change.
     */
    private long configModifiedTime;
    /**
     * Replaced by a non-empty target.encoding property; load never resets it, so removing that
     * property keeps the previously loaded value.
     */
    private String defaultTargetEncoding = "utf-8";
    private CoreApplication coreApp;
    /**
     * The main file plus every include file that existed at load time; these are the files watched
     * for changes.
     */
    private List<File> configFileList = new ArrayList<File>();


    /**
     * Set by init and cleared by close; the static accessors read it.
     */
    private static Configuration instance;

    /**
     * constructor
     * 
     * @param configFilePath
     * @throws IOException
     * @throws SAXException
     */
    private Configuration(String configFilePath) throws IOException, SAXException
    {
        load(configFilePath);
    }

    /**
     * constructor
     * 
     * @param core
     * @throws IOException
     * @throws SAXException
     */
    private Configuration(CoreApplication core) throws IOException, SAXException
    {
        // Set before load so that getCoreApp returns this application instead of looking one up by
        // file path.
        this.coreApp = core;
        String configFilePath = coreApp.getAttributeText("FENLEVEX_CONFIG_FILE");
        load(configFilePath);
    }

    /**
     * System 시작시 호출, singleton으로 start
     * 
     * @param configFilePath
     * @throws IOException
     * @throws SAXException
     */
    static Configuration init(String configFilePath) throws IOException, SAXException
    {
        // Each call builds a new instance and replaces any previous one; callers holding the old
        // reference keep using the old one.
        instance = new Configuration(configFilePath);
        return instance;
    }

    /**
     * System 시작시 호출, singleton으로 start
     */
    static Configuration init(CoreApplication core) throws IOException, SAXException
    {
        instance = new Configuration(core);
        return instance;
    }

    /**
     * singleton close
     */
    static void close()
    {
        // Only drops the reference; getInstance and lookup throw ConfigurationException until init
        // runs again.
        instance = null;
    }

    /**
     * singleton instance를 return
     */
    public static Configuration getInstance()
    {
        if (instance == null)
            throw new ConfigurationException("Configuration is not initialized");
        return instance;
    }

    /**
     * Order matters: the XML is parsed, then the file list and Config cache are reset, then
     * properties, the external file and includes are applied, and last of all the modification and
     * load times are recorded.
     */
    private void load(String configFilePath) throws IOException, SAXException
    {
        this.configFilePath = configFilePath;
        File f = new File(this.configFilePath);
        // Taking the parent of the canonical file turns a relative path such as "conf/app.xml"
        // into an absolute directory.
        configDirPath = f.getCanonicalFile().getParentFile().getPath();
        this.configFilePath = f.getCanonicalPath();
        xds = new XmlDataSet("file://" + this.configFilePath);
        // Both lists are emptied on every load, so a reload keeps neither old include files nor
        // Config objects built from the previous XML.
        configFileList.clear();
        configFileList.add(f);
        configMap.clear();

        // The "//" search finds this property anywhere in the document, not only under
        // /config/properties.
        String targetEncode = xds.getText("//property[@name='target.encoding']/@value");
        if (StringUtil.hasLength(targetEncode))
            defaultTargetEncoding = targetEncode;

        // Properties and the external file are applied before the includes, so include entries
        // with the same names are set later.
        loadProperties(xds);

        int includeCount = xds.getCount("/config/include");

        // XPath positions are 1-based, so the loop runs from 1 to the count inclusive.
        for (int i = 1; i <= includeCount; i++)
        {
            String baseXpath = "/config/include[" + i + "]/";
            String includeFile = xds.getText(baseXpath + "@file");
            String fileType = xds.getText(baseXpath + "@type");
            // Includes resolve against the FENLEVEX_CONFIG_HOME attribute, not configDirPath; a
            // missing file is skipped without error.
            String fullPath = getCoreApp().getAttributeText("FENLEVEX_CONFIG_HOME") + "/" + includeFile;
            File incFile = new File(fullPath);

            // A missing include never joins configFileList, so creating it later does not trigger
            // a reload until some watched file changes.
            if (incFile.exists())
            {
                configFileList.add(incFile);

                // Includes with type="xml" are only watched for changes and their content is not
                // read here; any other include is read as properties, in XML form when ".xml"
                // appears in the name after its first character.
                if (!"xml".equals(fileType))
                {
                    FileInputStream inStream = new FileInputStream(fullPath);

                    try
                    {
                        Properties props = new Properties();

                        if (includeFile.toLowerCase().indexOf(".xml") > 0)
                            props.loadFromXML(inStream);
                        else
                            props.load(inStream);

                        Enumeration<?> e = props.keys();
                        while (e.hasMoreElements())
                        {
                            String key = (String) e.nextElement();
                            getCoreApp().setAttribute(key, props.getProperty(key));
                        }
                    }
                    finally
                    {
                        StreamUtil.closeStream(inStream);
                    }
                }
            }
        }

        // Taken after the include files are added, so the baseline covers every file that
        // runSelectJob will sum.
        configModifiedTime = checkConfigModifiedTime();
        configLoadTime = System.currentTimeMillis();
    }

    /**
     * The application that holds the loaded values; the init that takes only a file path uses the
     * one for that file, with the file's folder as its config home when it has none.
     */
    private CoreApplication getCoreApp()
    {
        if (coreApp == null)
        {
            coreApp = CoreApplication.getInstance(configFilePath);
            if (coreApp.getAttribute(CoreApplication.FENLEVEX_CONFIG_HOME) == null)
                coreApp.setAttribute(CoreApplication.FENLEVEX_CONFIG_HOME, configDirPath);
        }
        return coreApp;
    }

    /**
     * File.lastModified gives 0 for a missing file, so deleting a file also changes the sum; e.g.
     * 1000 + 2000 = 3000, and if the second file becomes 2500 the new sum, 3500, triggers a
     * reload.
     */
    private long checkConfigModifiedTime()
    {
        long modifiedTime = 0;
        for (File f : configFileList)
        {
            modifiedTime += f.lastModified();
        }
        return modifiedTime;
    }

    /**
     * Each property value passes through, in order: decryption when encrypt="true", the classInfo
     * method (or the class method if classInfo is absent), the first non-empty output line of cmd,
     * and the class method again when cmd is set or classInfo differs from class.
     */
    private void loadProperties(XmlDataSet xds)
    {
        int propertiesCount = xds.getCount("/config/properties/property");

        for (int i = 1; i <= propertiesCount; i++)
        {
            String baseXpath = "/config/properties/property[" + i + "]/";
            String name = xds.getText(baseXpath + "@name");
            String value = xds.getText(baseXpath + "@value");
            boolean isEncrypt = "true".equals(xds.getText(baseXpath + "@encrypt"));

            if (isEncrypt)
            {
                value = SecurityUtil.decrypt(value);
            }

            String classMethodInfo = xds.getText(baseXpath + "@classInfo");
            // With no classInfo attribute, the class attribute is used here; further down it runs
            // again only on a command's output.
            if (!StringUtil.hasLength(classMethodInfo))
            {
                classMethodInfo = xds.getText(baseXpath + "@class");
            }

            if (StringUtil.hasLength(classMethodInfo))
            {
                // Expects "ClassName#methodName"; the value is passed as the single String
                // argument, and the result's toString becomes the new value.
                String[] items = StringUtil.split(classMethodInfo, "#");
                String classNm = items[0];
                String methodNm = items[1];

                try
                {
                    Object result = ReflectUtil.invoke(classNm, methodNm, new String[] { value });
                    value = result.toString();
                }
                catch (Exception e)
                {
                    // On any failure the value from the previous step is kept and loading goes on.
                    Logger.err.println("properties load error:" + classMethodInfo, e);
                }
            }

            String cmdTxt = xds.getText(baseXpath + "@cmd");
            
            if (StringUtil.hasLength(cmdTxt))
            {
                BufferedReader br = null;
                try
                {
                    String[] cmdArray = StringUtil.split(cmdTxt, " ");

                    ProcessBuilder pb = new ProcessBuilder(cmdArray);

                    pb.redirectErrorStream(true); // merge stdout, stderr of process

                    Process process = pb.start();

                    InputStream is = process.getInputStream();
                    InputStreamReader isr = new InputStreamReader(is);
                    br = new BufferedReader(isr);

                    String line;

                    // Only the first non-empty line of the merged output replaces the value; if
                    // every line is empty the value stays as it was.
                    while ((line = br.readLine()) != null)
                    {
                        if (StringUtil.hasLength(line))
                        {
                            value = line;
                            break;
                        }
                    }

                    // Destroyed once the loop ends, without waiting for the process to exit.
                    process.destroy();
                }
                catch (Exception e)
                {

                    // A command that cannot start or read leaves the value unchanged.
                    Logger.err.println("properties load error:" + cmdTxt + " command error", e);
                }
                finally
                {
                    if (br != null)
                        StreamUtil.closeStream(br);
                }

            }

            String classMeta = xds.getText(baseXpath + "@class");
            // E.g. with classInfo="A#f" and class="B#g", A.f runs above and B.g runs here on its
            // result; with only class="B#g" and no cmd, B.g already ran above and is skipped here.
            if (StringUtil.hasLength(classMeta) && (StringUtil.hasLength(cmdTxt) || !classMeta.equals(classMethodInfo)))
            {
                String[] items = StringUtil.split(classMeta, "#");

                try
                {
                    // Unlike the ReflectUtil call, this path creates an instance with the
                    // no-argument constructor and calls each public method with the given name in
                    // turn, each call receiving the previous call's result.
                    Class c = Class.forName(items[0]);
                    Method[] ms = c.getMethods();
                    for (Method m : ms)
                    {
                        if (m.getName().equals(items[1]))
                        {
                            Object v = m.invoke(c.newInstance(), new String[] { value });
                            value = v.toString();
                        }
                    }
                }
                catch (Exception e)
                {
                    Logger.err.println("properties load error:" + classMeta + " class error", e);
                }
            }

            // Stored even when a step failed, holding the last value that was produced
            // successfully.
            getCoreApp().setAttribute(name, value);
        }

        // Entries from this file are set after all XML properties.
        String externalPropertyFile = xds.getText("/config/properties/@file");

        if (StringUtil.hasText(externalPropertyFile))
        {
            // A path starting with "." is taken relative to configDirPath, e.g. "./a.properties"
            // becomes configDirPath + "/./a.properties".
            if (externalPropertyFile.indexOf(".") == 0)
            {
                externalPropertyFile = configDirPath + "/" + externalPropertyFile;
            }
            else if (externalPropertyFile.indexOf("/") != 0)
            {
                externalPropertyFile = configDirPath + "/" + externalPropertyFile;
            }

            InputStream is = null;
            Properties props = new Properties();

            try
            {
                is = new FileInputStream(externalPropertyFile);
                props.load(is);

                Enumeration keys = props.keys();

                while (keys.hasMoreElements())
                {
                    String name = keys.nextElement().toString();
                    String value = props.getProperty(name);
                    getCoreApp().setAttribute(name, value);
                }
                Logger.info.println("external property Load : " + externalPropertyFile);
            }
            catch (IOException e)
            {
                // A missing or unreadable file is logged without its exception, and loading
                // continues.
                Logger.err.println("external property Load failed : " + externalPropertyFile);
            }
            finally
            {
                if (is != null)
                    StreamUtil.closeStream(is);
            }
        }
    }

    /**
     * 변경된 설정 파일을 감지하여 다시 Load
     * 
     * @see fenlevex.pool.Selector#runSelectJob()
     */
    public long runSelectJob() throws InterruptedException
    {
        // Delay in milliseconds returned to the Selector between checks.
        long sleeptm = 2000;

        // Any difference in the sum, upward or downward, triggers a reload.
        if (configModifiedTime == checkConfigModifiedTime())
        {
            return sleeptm;
        }
        else
        {
            Logger.sys.println("fenlevex.Configuration reload " + configFilePath);
            try
            {
                // If load throws, configModifiedTime keeps its old value, so the next poll tries
                // again after the longer delay.
                this.load(this.configFilePath);

                try
                {
                    EventObject e = new EventObject();
                    // Listeners are notified through the default CoreApplication; a failure here
                    // is ignored and does not change the returned delay.
                    CoreApplication.getInstance().getFrameworkEventManager().raiseEvent("cf:frameworkConfigReload", e);
                }
                catch (Exception ee)
                {

                }
            }
            catch (Exception e)
            {
                Logger.sys.println("fenlevex.Configuration file syntax error " + configFilePath, e);
                return 6000; // configFilePath를 못찾거나 정의가 비정상일 경우 무한 오류
                             // message를 피하기 위해서 6초간 sleep 한다
            }
        }
        return sleeptm;
    }

    /**
     * 설정을 Load한 Source file의 절대 path를 반환
     */
    public String getConfigFilePath()
    {
        return this.configFilePath;
    }

    /**
     * 설정을 Load한 Source file이 있는 디렉토리의 절대 path를 반환
     */
    public String getConfigDirPath()
    {
        return this.configDirPath;
    }

    /**
     * 설정을 Load한 시간을 반환
     */
    public long getConfigLoadTime()
    {
        return this.configLoadTime;
    }

    /**
     * 설정 Source mdtime 반환
     */
    public long getConfigModifiedTime()
    {
        // Unlike the change check, this reads only the main file's current lastModified, not the
        // sum over the includes.
        File f = new File(configFilePath);
        return f.lastModified();
    }

    /**
     * encoding 반환
     */
    public String getTargetEncoding()
    {
        return this.defaultTargetEncoding;
    }

    /**
     * Xml Config 기반으로 Lookup
     * 
     * @param prefix
     */
    public static Config lookup(String prefix)
    {
        if (instance == null)
            throw new ConfigurationException("Configuration is not initialized");

        return instance.lookupXpath(prefix);
    }

    /**
     * Xpath 기반으로 Lookup
     * 
     * @param prefix
     */
    private Config lookupXpath(String prefix)
    {
        // An XmlConfig is built over this instance the first time a prefix is used and is reused
        // until the next load clears configMap.
        Config conf = configMap.get(prefix);
        if (conf == null)
        {
            conf = new XmlConfig(this, prefix);
            configMap.put(prefix, conf);
        }
        return conf;
    }

    public List<String> getChildString(String prefix)
    {
        List<String> result = new ArrayList<String>();

        try
        {
            // Only the first matching node's children are listed; when nothing matches, item(0) is
            // null, and the resulting exception is printed and an empty list is returned.
            NodeList n = xds.getSearchNodeList(ROOT_ELEMENT + prefix);
            n = n.item(0).getChildNodes();
            int m = n.getLength();

            for (int i = 0; i < m; i++)
            {
                Node ch = n.item(i);
                // Only element children are named, and text or comment nodes are skipped; e.g.
                // <db><url/><user/></db> with prefix "/db" gives [url, user].
                if (ch.getNodeType() == Node.ELEMENT_NODE)
                    result.add(ch.getNodeName());
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        return result;
    }

    public Object getConfigObject(String prefix)
    {
        try
        {
            // Returns the first DOM node matching "/config" + prefix, or null when nothing matches
            // or the search throws.
            return xds.getSearchNodeList(ROOT_ELEMENT + prefix).item(0);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Replaces each ${name} with the CoreApplication attribute text and rescans from the start
     * after each replacement, so substituted values that contain ${...} are expanded too; e.g.
     * "${home}/logs" with home="/app" gives "/app/logs". A "${" with no later "}" makes substring
     * throw StringIndexOutOfBoundsException.
     */
    public static String getSystemValue(String value)
    {
        if (value != null)
        {
            int s = value.indexOf("${");
            int p;

            while (s >= 0)
            {
                p = value.indexOf('}', s);
                String propertyName = value.substring(s + 2, p);
                value = StringUtil.replaceStr(value, "${" + propertyName + "}", CoreApplication.getInstance().getAttributeText(propertyName));
                s = value.indexOf("${");
            }
        }
        return value;
    }
}
