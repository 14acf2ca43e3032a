/*
 * Writes one performance row about every checkTimeGap milliseconds while the selector pool keeps
 * calling runSelectJob. Each call runs insertLog, which collects this host's IP, the current date
 * and time, the TPS of the "webpage" and "bld" monitors and WebuserCounter's live session count.
 * It passes them to InteractionBean under "system/performance/insertLog". stop sets status 3, and
 * the next runSelectJob resets status to 0 and returns -1 without inserting.
 */
package fenlevex.service.monitor;

import fenlevex.data.DataSet;
import fenlevex.data.InteractionBean;
import fenlevex.log.Logger;
import fenlevex.service.AbstractDaemonService;
import fenlevex.service.CoreService;
import fenlevex.service.performance.PerformanceMonitor;
import fenlevex.util.DateTime;

import java.net.InetAddress;

public class PerformanceRecordService extends AbstractDaemonService implements CoreService {

	/**
	 * Default 60000. Time spent inserting is subtracted, so runs start about this far apart.
	 */
	private long checkTimeGap = 1000 * 60;	
	private String thisServerIp = null;
	
	public void setCheckTimeGap(long checkTimeGap){
		this.checkTimeGap=checkTimeGap;
	}
			
	public long runSelectJob() throws InterruptedException {
		// Completes the stop request made in stop().
		if(status == 3) {
			status=0;
			return -1;
		}
		
		status = 2;
			
		long t1 = System.currentTimeMillis();
		insertLog();
		long t2 = System.currentTimeMillis() - t1;
		// Example: a gap of 60000 and an insert of 250 give 59750; an insert taking 70000 is
		// clamped to 0.
		long nextTime = checkTimeGap - t2; 
		if(nextTime < 0) nextTime = 0;
		return nextTime;
	}
	
	public void stop() throws Exception {
		status = 3;		
	}
	
	private void insertLog() {
		try{
			// Resolved on the first call only and then reused.
			if(thisServerIp == null) {
				thisServerIp = InetAddress.getLocalHost().getHostAddress();
			}
			
			PerformanceMonitor wpm = PerformanceMonitor.getInstance("webpage");
			// Without a "webpage" monitor nothing is recorded this cycle; a missing "bld" monitor
			// only records 0.
			if(wpm == null){
				return;
			}
			PerformanceMonitor bpm = PerformanceMonitor.getInstance("bld");
			int count = WebuserCounter.getUserCount(); 
			
			DataSet inputDs = new DataSet();
			inputDs.put("SERVERID", thisServerIp);
			inputDs.put("TSDATE", DateTime.getFormatString("yyyyMMdd"));
			inputDs.put("TSTIME", DateTime.getFormatString("HHmmss"));
			inputDs.put("WEBTPS", wpm.getCurrentTPS());
			inputDs.put("BLDTPS", bpm == null ? 0 : bpm.getCurrentTPS());
			inputDs.put("USERCOUNT", count);
			
			InteractionBean interact = new InteractionBean();
			interact.execute("system/performance/insertLog", inputDs);
		}catch(Exception re){
			Logger.err.println("insert performance log - error", re);
		}
	}		
}
