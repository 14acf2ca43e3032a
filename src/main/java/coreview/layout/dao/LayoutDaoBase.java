/*
 * Shared state and device detection for layout DAOs. A subclass's load fills the stores it is
 * given and records a default layout, a parsed XML dataset, a default device name and ordered
 * PatternInfo entries through the setters and getPatternInfoList. getDeviceName then maps a
 * request to a device name from those entries, trying server-name patterns first and user-agent
 * patterns second, and falls back to the default device name.
 */
package coreview.layout.dao;

import fenlevex.data.XmlDataSet;
import fenlevex.util.StringUtil;

import coreview.layout.entity.Layout;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;

public abstract class LayoutDaoBase implements LayoutDao {
    /**
     * 레이아웃 설정 정보를 얻을 수 있는 소스 정보
     */
    private String sourceInfo = "layout.xml";

    /**
     * 기본 레이아웃
     */
    private Layout defaultLayout;

    private XmlDataSet layoutXmlDataSet;

    private String defaultDeviceName;

    /**
     * Returned directly by getPatternInfoList so subclasses can add to it; list order is match
     * priority, so the first matching entry wins in each pass.
     */
    private List<PatternInfo> patternInfoList = new ArrayList<PatternInfo>();

	public abstract void load(Map layoutStore, List layoutStoreList) throws Exception;

	public Layout getDefaultLayout() {
		return defaultLayout;
	}

    public List<PatternInfo> getPatternInfoList() {
		return patternInfoList;
	}

    /* (non-Javadoc)
     * @see coreview.layout.dao.LayoutDao#setSourceInfo(java.lang.String)
     */
    public void setSourceInfo(String sourceInfo) {
        this.sourceInfo = sourceInfo;
    }

    public String getSourceInfo() {
		return sourceInfo;
	}

	public XmlDataSet getLayoutXmlDataSet() {
        return layoutXmlDataSet;
    }

    public void setLayoutXmlDataSet(XmlDataSet layoutXmlDataSet) {
        this.layoutXmlDataSet = layoutXmlDataSet;
    }

    /**
     * Pairs a device name with a user-agent pattern and an optional server-name pattern; an entry
     * whose domain pattern is null is simply passed over in the domain pass.
     */
    protected static class PatternInfo {
        private String deviceName;
        private Pattern pattern;
        private Pattern domainPattern;

        public PatternInfo(String deviceName, Pattern pattern, Pattern domainPattern) {
            this.deviceName = deviceName;
            this.pattern = pattern;
            this.domainPattern = domainPattern;
        }
		public String getDeviceName() {
			return deviceName;
		}
		public Pattern getPattern() {
			return pattern;
		}
        public Pattern getDomainPattern() {
            return domainPattern;
        }
    }

    /* (non-Javadoc)
     * @see coreview.layout.dao.LayoutDao#getDeviceName(javax.servlet.http.HttpServletRequest)
     */
    public String getDeviceName(HttpServletRequest req) {

        String agent = req.getHeader("User-Agent");
        // With no User-Agent text both passes are skipped, the domain pass included, and the
        // default device name is returned.
        if (StringUtil.hasText(agent)) {
            /*domain으로 할당된 디바이스를 먼저 순회하면서 찾아본다.*/
            Iterator<PatternInfo> itr = patternInfoList.iterator();
            PatternInfo pi;
            while (itr.hasNext()) {
                pi = itr.next();
                if (pi.getDomainPattern() != null
                        && pi.getDomainPattern().matcher(req.getServerName()).find()) {
                    return pi.getDeviceName();
                }
            }
            // Second pass tests user-agent patterns with find, so a pattern only has to match a
            // substring: a pattern Mobile matches any agent string containing Mobile.
            itr = patternInfoList.iterator();
            while (itr.hasNext()) {
                pi = itr.next();
                if (pi.getPattern().matcher(agent).find()) {
                    return pi.getDeviceName();
                }
            }
        }
        // Null if setDefaultDeviceName was never called.
        return defaultDeviceName;
    }

    public void setDefaultDeviceName(String defaultDeviceName) {
        this.defaultDeviceName = defaultDeviceName;
    }

    public void setDefaultLayout(Layout defaultLayout) {
        this.defaultLayout = defaultLayout;
    }
}
