package fenlevex.log;

/**
*   로그 채널. Each channel is a console writer from class loading on, so logging works before
*   LoggerFactory.startup, which replaces the channels from /logger.
*/
public class Logger
{
    public static LoggerWriter sys;
    public static LoggerWriter info;
    public static LoggerWriter debug;
    public static LoggerWriter warn;
    public static LoggerWriter err;
    public static LoggerWriter packet;
    public static LoggerWriter dummy;

    static {
        // Fills every channel at class loading; without it the fields stay null until
        // LoggerFactory.startup.
        LoggerFactory.console();
    }

    private Logger() {
    }
}
