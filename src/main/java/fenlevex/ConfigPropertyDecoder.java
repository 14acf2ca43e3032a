/*
 * Decrypts configuration values whose key starts with "secure." using AES and a master key read
 * from the FENLEVEX_ENC_KEY property; setConfigXmlDataSet must run before decode, and other keys
 * pass through unchanged.
 */
package fenlevex;

import fenlevex.data.XmlDataSet;
import fenlevex.util.SecurityUtil;

public class ConfigPropertyDecoder
{
    private XmlDataSet xds;
    private String masterKey;

    public void setConfigXmlDataSet(XmlDataSet xds)
    {
        this.xds = xds;
        masterKey = xds.getText("/config/properties/property[@name='FENLEVEX_ENC_KEY']/@value");
    }

    public String decode(String keyName, String value)
    {
        if (keyName.indexOf("secure.") == 0)
        {
            return SecurityUtil.decryptAES(masterKey, value);
        }
        else
        {
            return value;
        }
    }

}
