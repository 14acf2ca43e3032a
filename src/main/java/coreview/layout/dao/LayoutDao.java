package coreview.layout.dao;

import coreview.layout.entity.Layout;

import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

public interface LayoutDao {

    /**
     * 레이아웃 설정 정보를 얻을 수 있는 소스 정보를 지정한다.
     * @param sourceInfo 레이아웃 소스 정보
     */
    public void setSourceInfo(String sourceInfo);

    /**
     * Fills the given map (keyed by layout name) and list (in configured order) in place, since
     * the caller keeps those same collections.
     */
    public void load(Map layoutStore, List layoutStoreList) throws Exception;


    /**
     * 기본 레이아웃을 읽어온다.
     * @return 기본 레이아웃
     */
    public Layout getDefaultLayout();

    /**
     * HTTP 클라이언트 HttpServletRequest를 기반으로 클라이언트가 접속한 디바이스 명칭을 조사 결정한다.
     * 
     * @param req HTTP 클라이언트 HttpServletRequest
     * @return 클라이언트가 접속한 디바이스 명칭
     */
    public String getDeviceName(HttpServletRequest req);

    /**
     * Returns the modification time of the layout source; 0 means it is unknown.
     */
    public long getLastModified();

}
