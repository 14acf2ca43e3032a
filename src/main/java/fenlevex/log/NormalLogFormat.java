package fenlevex.log;

import fenlevex.Config;
import fenlevex.Configuration;

import java.io.ByteArrayOutputStream;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
*   날짜 / 스레드명 / 설명 / 데이타 또는 에러 순서로 라인을 작성함.
*/
public class NormalLogFormat implements LogFormat
{
    private final static String NEWLINE = System.getProperty("line.separator");
    
    /**
     * SimpleDateFormat is not thread-safe, and this one instance is shared by every format call
     * on the object, so getFormatDate uses it under the object's lock.
     */
    private SimpleDateFormat formatter;
    
    public NormalLogFormat() {
        String format = "yyyyMMdd HHmmssSSS";
        
        try {
            Config conf = Configuration.lookup("/logger");
            // Any failure to look up "/logger" or read its "dateFormat" is swallowed, so the
            // default pattern set above stays in force.
            format      = conf.getString("dateFormat", "yyyyMMdd HHmmssSSS");
        } catch (Exception e) {
        }
        
        this.formatter =  new SimpleDateFormat(format, Locale.KOREA);
    }
    
    /**
    *   타임 포멧 설정
    */
    public void setDateFormat(String form) {
        this.formatter =  new SimpleDateFormat(form, Locale.KOREA);
    }
    
    /**
    *   타임포멧에 따라서 적절한 날자를 리턴
    */
    private synchronized String getFormatDate(long time) {
        return formatter.format(new Date(time));
    }
    
    /**
    *   텍스트 라인으로 그냥 리턴
    *   날짜 / 스레드 / 데스크 / 데이타 또는 에러 순서로 포멧
    */
    public String format(LogInfo log) {
        StringBuffer result = new StringBuffer("");
        result.append(getFormatDate(log.getTime()));
        
        if (log.getThreadId() != null)  result.append(" " ).append(log.getThreadId());
        if (log.getDesc() != null)      result.append(" " ).append(log.getDesc());
        
        // 모드: 0 = 문자열, 1 = 바이트 데이타, 2 = 에러
        switch (log.getMode()) {
        // Any mode other than 0, 1 or 2 appends nothing after the description.
        case 0:
            result.append(" ").append(log.getStrData());
            break;
        case 1:
            // Byte data is decoded with the platform default charset and starts on its own line.
            result.append(NEWLINE).append(new String(log.getData()));
            break;
        case 2:
            ByteArrayOutputStream   bytes = new ByteArrayOutputStream();
            // Auto-flush is on, and printStackTrace ends with println, so the trace reaches bytes
            // before bytes.toString() reads it.
            PrintWriter             writer = new PrintWriter(bytes, true);
            log.getError().printStackTrace(writer);
            result.append(NEWLINE).append(bytes.toString());
            break;
        }
        
        return result.toString();
    }
}
