/*
 * Calls a named method on a target instance by reflection, with a fixed argument array. The call
 * runs at once on the caller's thread, or is queued to the application's selector pool, which
 * calls runSelectJob.
 */
package corelogic.schedule;

import fenlevex.CoreApplication;
import fenlevex.log.Logger;
import fenlevex.pool.Selector;
import fenlevex.util.ReflectUtil;

/**
 * 스케줄 작업을 동기 또는 비동기로 실행한다.
 */
public class ScheduleJobRunner implements Selector {
	private Object instance;
	private String methodName;
	private final Object[] params;

	public ScheduleJobRunner(Object instance, String methodName, Object[] params) {
		this.instance=instance;
		this.methodName=methodName;
		// Copies the array, so later changes to the caller's array do not reach the job; params
		// must not be null.
		this.params=new Object[params.length];
		System.arraycopy(params,0,this.params,0,params.length);
	}

	public void invoke(boolean isAsync) {
		if(isAsync) {
			CoreApplication.getInstance().getSelectorPool().addSelector(this);
		} else {
			executeJob();
		}
	}

	private void executeJob() {
		try {
			ReflectUtil.invoke(instance,methodName,params);
		}
		catch(Exception e) {
			Logger.err.println("method invoke error"+instance.getClass().getName(),e);
		}
	}

	public long runSelectJob() throws InterruptedException{
		executeJob();
		return -1L;
	}
}
