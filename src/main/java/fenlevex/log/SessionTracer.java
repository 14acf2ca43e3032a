package fenlevex.log;

/**
*   구간 실행 시간을 debug 로그에 남김: getInstance, start, end.
*/
public class SessionTracer
{
    private final String name;
    private long startTime;

    private SessionTracer(String name) {
        this.name = name;
    }

    /**
    *   The section is named by the owner's class and the given name, e.g. "SoapProcessor.transDataSet".
    */
    public static SessionTracer getInstance(Object owner, String name) {
        return new SessionTracer(owner.getClass().getSimpleName() + "." + name);
    }

    public void start() {
        // Each start resets the mark, and end may be called several times, each logging the time
        // since the latest start.
        startTime = System.currentTimeMillis();
    }

    public void end() {
        Logger.debug.println("<SessionTracer> " + name + " " + (System.currentTimeMillis() - startTime) + "ms");
    }
}
