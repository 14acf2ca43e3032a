package fenlevex.log;

/**
*   로그 한 건을 한 줄의 텍스트로 만듦.
*/
public interface LogFormat
{
    /**
     * LoggerWriter calls this while holding the format's lock, so an implementation may keep
     * unsynchronized state.
     */
    String format(LogInfo log);
}
