package coreview.layout;

import fenlevex.CoreApplication;
import fenlevex.log.Logger;
import fenlevex.util.CollectionFactory;

import coreview.layout.dao.LayoutDao;
import coreview.layout.dao.XmlFileDao;
import coreview.layout.entity.Layout;

import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

/**
 * 레이아웃을 LayoutDao를 통해 읽어들여 메모리에 저장하고 제공하는 관리자 역할을 한다.
 * <p>
 * 또한, 클라이언트의 디바이스 유형에 따라 어떤 디바이스 명칭을 사용할지 결정해 주는 역할을 겸한다.
 * 레이아웃 설정 정보를 읽어들여서 싱글턴 패턴을 이용하여 메모리에 저장하고 제공한다.
 */
public class LayoutManager {
    
    /**
     * 로그 표시할 경우 사용할 로그ID 접두문자열
     */
	private static final String LOG_ID = "<t:LayoutManager> ";
    
    /**
     * 레이아웃 목록
     * 레이아웃 명칭을 Key로 가진다.
     */
    private Map layoutStore =  CollectionFactory.getDefaultMap();
    /**
     * 레이아웃 목록. 설정된 순서를 그대로 담고 있다.
     */
    private List layoutStoreList = CollectionFactory.getDefaultList();
    /**
     * 싱글턴(singleton) 패턴을 이용하기 위한 인스턴스 변수이다.
     */
    private static LayoutManager instance;
    
    /**
     * 기본 레이아웃
     */
    private Layout defaultLayout = null;

    /**
     * 레이아웃 정보를 읽어들이는 DAO(Data Access Object).
     * <p>
     * bean 설정에서 LayoutDao를 찾아보고, 존재하지 않을 경우 기본값은 XmlFileDao 이다.
     * 
     */
    private LayoutDao layoutDao;

    /**
     * Created lazily on first call. A missing bean setting surfaces as NullPointerException and is
     * logged at info; any other failure is logged as a warning. Both fall back to XmlFileDao, so
     * this never returns null.
     */
    public LayoutDao getLayoutDao() {
		if (layoutDao == null) {
			try {
				layoutDao = (LayoutDao) CoreApplication.getInstance().getBean("coreview.layout.dao");
			} catch (NullPointerException ne) {
				Logger.info.println(LOG_ID + "getLayoutDao. use default DAO:XmlFileDao");
				layoutDao = new XmlFileDao();
			} catch (Exception e) {
				Logger.warn.println(LOG_ID + "getLayoutDao error. " + e.toString());
				layoutDao = new XmlFileDao();
			}
		}
		return layoutDao;
	}
    
    /**
     * LayoutManager의 싱글턴 인스턴스를 구한다.
     * @param isReload
     *            레이아웃 정보를 재로드할 것인지 여부
     * @return 싱글턴 인스턴스
     */
    public synchronized static LayoutManager getInstance(boolean isReload)
    {
        // The bean lookup is tried first so a configured subclass or instance can be used. load()
        // runs only when the instance is first created or when isReload is true.
        if (instance == null) {
            try {
                instance = (LayoutManager) CoreApplication.getInstance().getBean(
                      "coreview.layout.layoutMgr");
            }
            catch (Exception e) {
                instance = new LayoutManager();
            }
            instance.load();
        } else if(isReload) {
			// A reload reuses the same instance, so callers holding the old reference see the new
			// layouts.
			instance.load();
		}
        return instance;
    }
    
    /**
     * LayoutManager의 싱글턴 인스턴스를 구한다.
     * @return 싱글턴 인스턴스
     */
    public synchronized static LayoutManager getInstance()
    {
        // Synchronized on the class, like getInstance(boolean), so the lazy creation and the load
        // cannot run twice at once.
        return getInstance(false);
    }
    
    /**
     * 현재 레이아웃 명칭과 일치하는 레이아웃 객체를 읽어온다.
     * @param name
     *            레이아웃 명칭
     * @return 레이아웃 객체
     */
    public Layout getLayout(String name)
    {
        if (name == null) {
            return null;
        }
        return (Layout) layoutStore.get(name);
    }
    
    /**
     * Layout 객체 배열을 읽어온다. 관리되는 모든 Layout 정보 리스트를 객체 배열로 리턴한다.
     * 
     * @return Layout 객체 배열 리스트
     */
    public Layout[] getLayoutArray()
    {
        Layout[] arr = null;
        try {
            // Returns null if the copy fails, so callers must handle null as well as an empty
            // array.
            arr = (Layout[]) layoutStoreList.toArray(new Layout[layoutStoreList.size()]);
        } catch(Exception e) {
			e.printStackTrace();
		}
        return arr;
    }
    
    /**
     * 기본 레이아웃을 읽어온다.
     * @return 기본 레이아웃
     */
    public Layout getDefaultLayout()
    {
        return defaultLayout;
    }
    
    /**
     * 레이아웃 정보를 읽어들여 메모리에 로드한다.
     */
    public void load() {
		// getLayoutDao() must run before reload(), which uses the layoutDao field directly and
		// would throw NullPointerException on a fresh instance. A failure is logged and not
		// rethrown, so earlier layouts stay in place.
		try {
            getLayoutDao();
			reload();
		} catch(Exception e) {
            Logger.err.println(LOG_ID + "load layout config file fail.", e);
		}
    }
    
    /**
     * 레이아웃 정보를 다시 읽어들인다.
     * @throws Exception 예외가 발생할 경우
     */
    public void reload() throws Exception
    {
        // The source is passed on every reload so that a value set through setSourceInfo takes
        // effect on the next load.
        layoutDao.setSourceInfo(sourceInfo);
        layoutDao.load(layoutStore, layoutStoreList);
        defaultLayout = layoutDao.getDefaultLayout();
    }
    
    /**
     * HTTP 클라이언트 HttpServletRequest를 기반으로 클라이언트가 접속한 디바이스 명칭을 조사 결정한다.
     * 
     * @param req HTTP 클라이언트 HttpServletRequest
     * @return 클라이언트가 접속한 디바이스 명칭
     */
    public String getDeviceName(HttpServletRequest req) {

        // A device name already stored in the request attribute overrides User-Agent detection.
        String device = (String) req.getAttribute("coreview.device");
        if (device != null) {
            return device;
        }
        return layoutDao.getDeviceName(req);
    }

    /**
     * Only drops the reference. The next getInstance creates the instance again and loads it.
     */
    public static void clear() {
		instance = null;
	}

    /**
     * 레이아웃 설정 정보를 얻을 수 있는 소스 정보
     */
    private String sourceInfo = "layout.xml";

    /**
     * 레이아웃 설정 정보를 얻을 수 있는 소스 정보를 지정한다.
     * @param sourceInfo 레이아웃 소스 정보
     */
    public void setSourceInfo(String sourceInfo)
    {
        this.sourceInfo = sourceInfo;
    }
    
    public String getSourceInfo() {
		return sourceInfo;
	}
}
