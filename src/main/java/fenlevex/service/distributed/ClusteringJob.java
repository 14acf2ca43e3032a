package fenlevex.service.distributed;

import java.io.Serializable;

/**
 * Jobs travel to other nodes inside events, so implementations must be serializable and must pass
 * the receive filter.
 */
public interface ClusteringJob extends Serializable {
	/** 
	 * 어떤 Job 과 관련된 작업 임을 식별하기 위한 ID 값  : 분산작업  TxId 라 생각하면 됨.
	 * @return
	 */
	public String getId();
	/**
	 * 작업을 다른 클러스터 Node 에 전파하기 전에 호출된다.
	 * 
	 */
	public void init();
	/**
	 * 클러스터링에 작업시 , 다른 클러스터 Node 에 전달되어 값을 리턴한다.
	 * 
	 * @param statusMsg
	 */
	public Object process(ClusteringInfo statusMsg);
	/**
	 * 다른 VM 이 전달한 값을 수신한다.
	 * 
	 * @param result
	 */
	public void receiveResult(ClusteringInfo statusMsg,Object result);
	
}
