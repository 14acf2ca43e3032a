package fenlevex.log;

import fenlevex.CoreApplication;
import fenlevex.service.event.EventObject;
import fenlevex.service.event.FrameworkEventManager;

import java.io.PrintStream;

/**
*   로그 채널 하나: 출력 여부, 출력 대상(콘솔 또는 파일), 포멧.
*/
public class LoggerWriter
{
    private final static String NEWLINE = System.getProperty("line.separator");

    private final String tag;
    private final boolean printMode;
    private final PrintStream out;
    private final LogFormat format;

    /**
    *   A null out writes to the current System.out.
    */
    LoggerWriter(String name, boolean printMode, PrintStream out, LogFormat format) {
        // The tag opens every line; the data and error forms put it before the message.
        this.tag = "[" + name + "]";
        this.printMode = printMode;
        this.out = out;
        this.format = format;
    }

    /**
    *   Whether this channel writes anything.
    */
    public boolean isPrintMode() {
        return printMode;
    }

    public void println(String msg) {
        write(new LogInfo(tag, msg, null, null));
    }

    /**
    *   The message, then the data as text of the platform charset on the next line.
    */
    public void println(String msg, byte[] data) {
        write(new LogInfo(tag + " " + msg, null, data, null));
    }

    /**
    *   The message is followed by the stack trace of the error.
    */
    public void println(String msg, Throwable error) {
        write(new LogInfo(tag + " " + msg, null, null, error));
    }

    /**
    *   Writes the text as it is, without date or newline (e.g. a console prompt).
    */
    public void print(String msg) {
        // print bypasses LogInfo and the format, so it takes no lock and its text never reaches
        // the startup log collector.
        if (printMode) {
            PrintStream stream = getStream();
            stream.print(msg);
            stream.flush();
        }
    }

    private PrintStream getStream() {
        // System.out is read on every write, so a later System.setOut also takes effect for
        // console channels.
        return out == null ? System.out : out;
    }

    private void write(LogInfo log) {
        if (!printMode)
            return;
        String line;
        // NormalLogFormat keeps one SimpleDateFormat, so the writers sharing it take turns.
        synchronized (format) {
            line = format.format(log);
        }
        getStream().print(line + NEWLINE);
        // Only printed lines are collected; a silent channel sends nothing.
        collectStartupLog(line);
    }

    /**
    *   While CoreApplication.startup runs, each line also goes to its startup log collector under
    *   "cf.df". Without an application nothing happens.
    */
    private static void collectStartupLog(String line) {
        // Any exception, from getInstance or from the collector, is dropped, so a log call never
        // throws from here.
        try {
            FrameworkEventManager collector = CoreApplication.getInstance().getStartupLogCollectEventManager();
            if (collector != null) {
                EventObject event = new EventObject();
                event.put("cf.df", line);
                // Lines from several threads reach the collector one at a time.
                synchronized (collector) {
                    collector.raiseEvent("cf:startupLog", event);
                }
            }
        } catch (Exception e) {
        }
    }
}
