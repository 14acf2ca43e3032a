package corelogic.schedule;

import fenlevex.log.Logger;
import fenlevex.util.StringUtil;

/**
 * 스케줄 항목의 실행 조건과 실행 대상을 담는다.
 */
public class ScheduleInfo {
    private String min;
    private String hour;
    private String dayOfMon;
    private String month;
    private String dayOfWeek;
    private String exeCommand;
    private String className;
    private String methodName;
    private ScheduleJobRunner runner;
    private boolean isServerLoadStart=false;
	// 시작 시각(ms).
	private long startExecuteTime=-1L;
	// 종료 시각(ms).
	private long endExecuteTime=-1L;
	// 1회만 수행할지 여부.
	private boolean isOnlyOneExecute=false;
	// 함수가 중지 되었는지 판단.
	private boolean isWorking=true;

	public ScheduleInfo(String min,String hour, String dayOfMon,String month,String dayOfWeek,String exeCommand, Object[] params) 
		throws ClassNotFoundException,IllegalAccessException,InstantiationException
	{
		this.min=getData(min);
		this.hour=getData(hour);
		this.dayOfMon=getData(dayOfMon);
		this.month=getData(month);
		this.dayOfWeek=getData(dayOfWeek);
		this.exeCommand=exeCommand.trim();
		// A leading '*' marks a job that runs once, synchronously, at the first isOntime check
		// after loading, whatever the time fields say.
		if(this.exeCommand.indexOf("*")==0) {
			isServerLoadStart=true;
			this.exeCommand=this.exeCommand.substring(1);
		} 
		// The command must have the form class#method; an instance is created through the
		// no-argument constructor.
		String[] items=StringUtil.split(this.exeCommand,"#");
		className=items[0];
		methodName=items[1];
		Object instance=Class.forName(className).newInstance();
		runner=new ScheduleJobRunner(instance,methodName,params);
	}
    /**
     * 시작시간을 설정한다.
     *
     * @param startExecuteTime 시작시간.
     */
	public void setStartExecuteTime(long startExecuteTime) {
		this.startExecuteTime=startExecuteTime;
	}
    /**
     * 종료시간을 설정한다.
     *
     * @param endExecuteTime 종료시간.
     */
	public void setEndExecuteTime(long endExecuteTime) {
		this.endExecuteTime=endExecuteTime;
	}
    /**
     * 1회성 수행 여부를 설정한다.
     *
     * @param isOnlyOneExecute 1회성 수행 여부 결정.
     */
	public void setOnlyOneExecute(boolean isOnlyOneExecute) {
		this.isOnlyOneExecute=isOnlyOneExecute;
	}
	public void run() {
		Logger.debug.println("<Scheduler> execute "+className+"#"+methodName);
		boolean isAsync=true;
		// The load-time run is synchronous and happens once; later runs go to the selector pool.
		if(isServerLoadStart){ isAsync=false;isServerLoadStart=false; }
		runner.invoke(isAsync);

		if(isOnlyOneExecute) isWorking=false;
	}

	/**
	 * 주어진 시각에 실행해야 하는지 확인한다.
	 * @param min 분
	 * @param hour 시간
	 * @param dayOfMon 날짜
	 * @param month 월
	 * @param dayOfWeek 요일
	 * @return 실행 시각이면 true
	 */
	public boolean isOntime(int min,int hour,int dayOfMon,int month,int dayOfWeek) {
		if(!isWorking) return false;
		if(isServerLoadStart) return true;
		long currentTime=0L;
		// When a start time is set, only-once jobs fire at the first check at or after it and skip
		// the time-field matching.
		if(startExecuteTime>0L) {
			currentTime=System.currentTimeMillis();
			if(currentTime<startExecuteTime) return false;
			if(isOnlyOneExecute) return true;
		}
		if(endExecuteTime>0L) {
			if(currentTime==0L) {
				currentTime=System.currentTimeMillis();
			}
			if(currentTime>endExecuteTime) return false;
		}
		if(this.min!=null) {
			// Each field is held as "[n]" tokens, so the brackets stop 1 from matching inside 10
			// or 21.
			if(this.min.indexOf("["+min+"]")<0) return false;
		}
		if(this.hour!=null) {
			if(this.hour.indexOf("["+hour+"]")<0) return false;
		}
		if(this.dayOfMon!=null) {
			if(this.dayOfMon.indexOf("["+dayOfMon+"]")<0) return false;
		}
		if(this.month!=null) {
			if(this.month.indexOf("["+month+"]")<0) return false;
		}
		if(this.dayOfWeek!=null) {
			if(this.dayOfWeek.indexOf("["+dayOfWeek+"]")<0) return false;
		}
		return true;
	}

	/**
	 * 쉼표(,)로 구분된 패턴을 "[n]" 형식의 목록으로 바꾼다.
	 * <br>* : 모든 요소에 대한 패턴 (null리턴)
	 * <br>숫자 : 특정 요소에 대한 패턴
	 * <br>숫자1-숫자2 : 요소 영역 패턴
	 * <br>*&#47;숫자 : 일정 간격마다 반복되는 패턴
	 */
	private static String getData(String data) {
		// A "*" field becomes null, which isOntime treats as matching every value.
		if("*".equals(data)) return null;

		StringBuffer buf=new StringBuffer();
		
		String[] items=StringUtil.split(data,",");
		
		for(String item:items) {
			if(item.indexOf("*/")==0) {
				int div=Integer.parseInt(item.substring(2));
				for(int i=0;i<60;i++) {
					if((i%div)==0) {
						buf.append("[").append(i).append("]");
					}
				}
			} else {
				int[] result=getAreaData(item);
				for(int num:result) {
					buf.append("[").append(num).append("]");
				}
			}
		}
		return buf.toString();
	}

	/**
	 * Expands "a-b" into a..b inclusive, for example "3-5" gives 3,4,5; a single number gives
	 * itself, and a reversed range or more than one '-' throws.
	 */
	private static int[] getAreaData(String fromTo) throws NumberFormatException {
		String[] items=StringUtil.split(fromTo,"-");
		if(items.length==1) {
			return new int[]{ Integer.parseInt(fromTo) };
		} else if(items.length!=2) {
			throw new RuntimeException("format error "+fromTo);
		}

		int startNum=Integer.parseInt(items[0]);
		int endNum=Integer.parseInt(items[1]);

		int size=endNum-startNum+1;
		if(size<1) {
			throw new RuntimeException("format error "+fromTo);
		}

		int[] result=new int[size];

		int seq=0;
		for(int i=startNum;i<=endNum;i++) {
			result[seq]=i;
			seq++;
		}

		return result;
	}
}
