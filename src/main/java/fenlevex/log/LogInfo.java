package fenlevex.log;

/**
*   로그 한 건: 시간, 스레드명, 설명, 문자열 데이타, 바이트 데이타 또는 에러.
*/
public class LogInfo
{
    /**
     * Time and thread name are taken when the LogInfo is built, on the logging thread, not when it
     * is formatted.
     */
    private final long time = System.currentTimeMillis();
    private final String threadId = Thread.currentThread().getName();
    private final String desc;
    private final String strData;
    private final byte[] data;
    private final Throwable error;

    public LogInfo(String desc, String strData, byte[] data, Throwable error) {
        this.desc = desc;
        this.strData = strData;
        this.data = data;
        this.error = error;
    }

    public long getTime() {
        return time;
    }

    public String getThreadId() {
        return threadId;
    }

    public String getDesc() {
        return desc;
    }

    /**
    *   0 = 문자열, 1 = 바이트 데이타, 2 = 에러 (the error mode writes the description and the stack
    *   trace only).
    */
    public int getMode() {
        // Error wins over data and data over text, so a LogInfo with both an error and data is
        // mode 2.
        return error != null ? 2 : data != null ? 1 : 0;
    }

    public String getStrData() {
        return strData;
    }

    public byte[] getData() {
        return data;
    }

    public Throwable getError() {
        return error;
    }
}
